/*
 * Connects a phone to a controller board over USB serial, Bluetooth LE or a TCP socket, and turns
 * its newline-terminated text output into live telemetry, an in-memory CSV log, OTA status and an
 * editable parameter list. Bytes from the USB reader thread and from GATT notifications are split
 * into lines by handleIncomingChunk; TCP lines arrive whole from a BufferedReader. Every line then
 * goes through handleSerialLine, which hands it to the telemetry parser, the OTA, parameter and
 * Wi-Fi IP handlers, and the CSV appender. Outgoing commands are pipe-separated text lines sent by
 * sendSerialCommand, which prefers BLE and falls back to USB. Background threads and Bluetooth
 * callbacks post back to the main thread, so every field that drives the UI is read and written
 * only there, and updateButtons must run after any change to connection, logging or guided-test
 * state.
 */
package com.norvavik.logger;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends Activity {
    /**
     * Custom broadcast action used both for the PendingIntent passed to requestPermission and in
     * the receiver's filter, so the two strings must stay identical or permission results are
     * never received.
     */
    private static final String ACTION_USB_PERMISSION = "com.norvavik.logger.USB_PERMISSION";
    /**
     * Serial line rate applied in openDevice and shown in the status text; the board must transmit
     * at the same rate or the reader receives garbage.
     */
    private static final int BAUD_RATE = 115200;
    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell the CSV save,
     * Wi-Fi permission and BLE permission flows apart; they must be distinct from each other.
     */
    private static final int SAVE_CSV_REQUEST = 44;
    private static final int WIFI_PERMISSION_REQUEST = 55;

    private static final int BLE_PERMISSION_REQUEST = 56;
    /**
     * Delay after startScan before bleScanTimeout gives up, in milliseconds; a matching scan
     * result cancels it earlier through stopBleScan.
     */
    private static final long BLE_SCAN_TIMEOUT_MS = 10000L;
    /**
     * Service UUID looked for in advertisements and, after discovery, the service whose command
     * characteristic is written and whose response characteristic is subscribed to; all three must
     * match the board's GATT table.
     */
    private static final UUID BLE_SERVICE_UUID = UUID.fromString("12345678-9abc-def0-1234-56789abcdef0");
    private static final UUID BLE_COMMAND_UUID = UUID.fromString("12345678-9abc-def0-1234-56789abcdef1");
    private static final UUID BLE_RESPONSE_UUID = UUID.fromString("12345678-9abc-def0-1234-56789abcdef2");
    /**
     * Standard Client Characteristic Configuration descriptor; enableBleNotifications writes the
     * enable value into it, without which the board does not push response notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private SharedPreferences appPrefs;
    private UsbManager usbManager;
    private UsbSerialPort serialPort;
    /**
     * Volatile because the main thread clears it in closeSerial while the reader thread polls it
     * between reads.
     */
    private volatile boolean readerRunning;
    private Thread readerThread;

    /**
     * Partial-line buffers are kept per transport so a fragment from USB is never joined to a
     * fragment from BLE; the TCP path needs none because readLine already returns whole lines.
     */
    private final StringBuilder lineBuffer = new StringBuilder();
    private final StringBuilder bleLineBuffer = new StringBuilder();
    /**
     * Whole log kept in memory: startLog writes the header, appendCsvRow adds one row per data
     * line or event marker, and saveCsv/onActivityResult write it out unchanged.
     */
    private final StringBuilder csvLog = new StringBuilder();
    /**
     * Column names from the last CSV header line the board sent; while set, any later line
     * containing a comma after position zero is parsed column by column against it, and it is
     * replaced only by the next header.
     */
    private String[] serialCsvHeader;

    /**
     * Counts every non-empty line received on any transport, parsed or not; startLog resets it to
     * zero.
     */
    private int lineCount;

    private boolean logging;
    private boolean guidedRunning;
    /**
     * Set when the delayed completion runnable has been posted, preventing a second post if the
     * SESSION_END step were reached again.
     */
    private boolean guidedCompletionScheduled;
    /**
     * Wall-clock start of the guided test; step times in GUIDED_SCRIPT are compared against the
     * time elapsed since this value.
     */
    private long guidedStartMs;
    private int guidedStepIndex;
    /**
     * Tag written into the event column of every data row, so rows between two guided steps carry
     * the last step's event name.
     */
    private String currentEvent = "IDLE";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Separate handler on the main looper so stopGuidedTest can remove the tick runnable without
     * touching the BLE timeout or delayed command posts queued on mainHandler.
     */
    private final Handler guidedHandler = new Handler(Looper.getMainLooper());

    private TextView statusText;
    private TextView bleStatusText;
    private TextView eventText;
    private TextView sampleText;
    private TextView rawText;
    private TextView esp32ResponseText;

    private ValueRow pPosRow;
    private ValueRow aPosRow;
    private ValueRow pMovRow;
    private ValueRow aMovRow;
    private ValueRow pPwmRow;
    private ValueRow aPwmRow;
    private ValueRow imuRow;
    private ValueRow brkRow;
    private ValueRow accRow;

    private Button connectButton;
    private Button bleButton;
    private Button wifiPageButton;
    private Button startButton;
    private Button stopButton;
    private Button saveButton;
    private Button guidedButton;
    private Button markerButton;
    private Button upgradePageButton;
    private Button upgradeBackButton;
    private Button wifiLogConnectButton;
    private Button wifiLogDisconnectButton;
    private Button wifiBackButton;
    private Button wifiSendButton;
    private Button wifiStatusButton;
    private Button currentWifiButton;
    private Button scanWifiButton;
    private Button hotspotButton;
    private CheckBox showWifiPasswordCheck;
    private Button otaUrlButton;
    private Button otaStatusButton;
    private Button otaCheckButton;
    private Button otaUpdateButton;
    private Button otaAutoCheckButton;
    private Button otaAutoInstallButton;
    private Button paramsPageButton;
    private Button paramsBackButton;
    private Button paramsLoadButton;
    private Button paramsRefreshButton;

    private EditText wifiLogIpInput;

    private LinearLayout mainPage;
    private LinearLayout wifiPage;
    private LinearLayout paramsPage;
    private LinearLayout upgradePage;
    private LinearLayout paramsListContainer;
    private TextView paramsStatusText;
    private EditText wifiSsidInput;
    private EditText wifiPasswordInput;
    private TextView wifiLogStatusText;

    /**
     * Keyed by parameter key; initializeAppParamCatalog fills it in catalog order and
     * mergeAppParam appends keys the catalog does not know, in arrival order.
     */
    private final LinkedHashMap<String, AppParam> appParams = new LinkedHashMap<>();
    /**
     * Incremented by every loadParamsFromEsp32 call; delayed runnables capture the value they were
     * posted with and do nothing once a newer load has started.
     */
    private int paramsLoadGeneration;
    /**
     * Set when the board sends the list-begin marker, which tells the 1200 ms fallback check that
     * the PARAM_LIST request was answered.
     */
    private boolean paramsListResponseStarted;
    /**
     * Limits finishParamLoad to one per-key retry of missing parameters per load.
     */
    private boolean paramsMissingRetryStarted;
    /**
     * Set when the per-key fallback has started, which stops the 5500 ms list timeout from also
     * finishing the load.
     */
    private boolean paramsFallbackStarted;

    private EditText otaUrlInput;
    private TextView otaInstalledText;
    private TextView otaAvailableText;
    private TextView otaModeText;
    private TextView otaResponseText;
    /**
     * Placeholders shown in the upgrade page until an OTA status or manifest line supplies the
     * real values.
     */
    private String otaInstalledVersion = "--";
    private String otaInstalledBuild = "--";
    private String otaAvailableVersion = "--";
    private String otaAvailableBuild = "--";
    private String otaAvailability = "--";
    private boolean otaAutoCheckEnabled;
    private boolean otaAutoInstallEnabled;
    /**
     * Prefilled into the OTA manifest field; a status line carrying a manifest token overwrites
     * the field with the board's own value.
     */
    private static final String DEFAULT_OTA_MANIFEST_URL = "http://203.0.113.10:8088/norvavik/manifest.json";

    /**
     * Kept in a field so disconnectWifiLog, on the main thread, can close the socket and unblock
     * the reader thread's readLine.
     */
    private Socket wifiLogSocket;
    private Thread wifiLogThread;
    /**
     * Volatile because it is cleared on the main thread and polled by the TCP reader loop; set
     * before the thread starts so a second connect tap is refused.
     */
    private volatile boolean wifiLogRunning;
    /**
     * Remembers which Wi-Fi action ("current", "scan" or "hotspot") asked for permissions, so
     * onRequestPermissionsResult can resume it once they are granted.
     */
    private String pendingWifiAction = "";
    /**
     * While true, status lines from the board can trigger a Wi-Fi reconnect command and, once an
     * IP and a connected status arrive, an automatic TCP log connection.
     */
    private boolean autoConnectWifiLogAfterStatus;
    /**
     * Set once a WIFI_CONNECT has been sent in the current auto-connect attempt, so a "not
     * connected" status triggers at most one extra reconnect.
     */
    private boolean wifiReconnectRequested;
    /**
     * Non-null exactly while the app's local-only hotspot is running; it drives the hotspot button
     * label and style and is closed by stopAppHotspot.
     */
    private WifiManager.LocalOnlyHotspotReservation localHotspotReservation;
    private TextToSpeech tts;
    /**
     * Set asynchronously by the TextToSpeech init callback; speak does nothing until it is true.
     */
    private boolean ttsReady;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bleScanner;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic bleCommandCharacteristic;
    private BluetoothGattCharacteristic bleResponseCharacteristic;
    /**
     * BLE state flags, moved through scanning, connecting (which covers service discovery) and
     * connected; closeBleGatt clears the last two and stopBleScan clears the first.
     */
    private boolean bleScanning;
    private boolean bleConnecting;
    private boolean bleConnected;
    /**
     * Runs BLE_SCAN_TIMEOUT_MS after the scan starts; the flag check makes it a no-op when the
     * scan already ended through a match or a scan failure.
     */
    private final Runnable bleScanTimeout = () -> {
        if (!bleScanning) {
            return;
        }
        stopBleScan();
        setBleStatus("BLE: Norvavik non trovato");
        updateButtons();
    };
    /**
     * Each callback hands results to handleBleScanResult, which filters them and posts the connect
     * to the UI thread.
     */
    private final ScanCallback bleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleBleScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleBleScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clears the scanning flag but leaves the timeout queued; when it fires it sees the
            // flag down and returns without changing the status.
            runOnUiThread(() -> {
                bleScanning = false;
                setBleStatus("BLE: scansione fallita (" + errorCode + ")");
                updateButtons();
            });
        }
    };
    /**
     * GATT callbacks run off the main thread, so every change to the BLE fields or the UI is
     * posted through runOnUiThread.
     */
    private final BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A successful connect is not yet usable: bleConnecting stays true and bleConnected
            // false until onServicesDiscovered finds both characteristics.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                runOnUiThread(() -> {
                    bleConnecting = true;
                    setBleStatus("BLE: ricerca servizi...");
                    updateButtons();
                });
                // On Android 12 and later discoverServices needs the connect permission, so a
                // revoked permission closes the link instead of throwing.
                if (!hasBleConnectPermission()) {
                    runOnUiThread(() -> {
                        setBleStatus("BLE: permesso connessione mancante");
                        closeBleGatt();
                        updateButtons();
                    });
                    return;
                }
                try {
                    gatt.discoverServices();
                } catch (SecurityException ignored) {
                    runOnUiThread(() -> {
                        setBleStatus("BLE: permesso connessione negato");
                        closeBleGatt();
                        updateButtons();
                    });
                }
                return;
            }

            // Any other state change is a disconnect or failure; the callback's gatt is compared
            // with the current one so a late callback from an earlier attempt only closes itself
            // and leaves the new connection's flags alone.
            runOnUiThread(() -> {
                if (gatt == bluetoothGatt) {
                    closeBleGatt();
                } else {
                    try {
                        gatt.close();
                    } catch (Exception ignored) {
                    }
                }
                // Status GATT_SUCCESS here means an orderly disconnect; any other status code is
                // shown as a connection error.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    setBleStatus("BLE: disconnesso");
                } else {
                    setBleStatus("BLE: errore connessione (" + status + ")");
                }
                updateButtons();
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                runOnUiThread(() -> {
                    setBleStatus("BLE: servizi non disponibili (" + status + ")");
                    closeBleGatt();
                    updateButtons();
                });
                return;
            }

            // The lookups run on the callback thread and the results are captured, so the UI
            // lambda below does not touch the GATT object for them.
            BluetoothGattService service = gatt.getService(BLE_SERVICE_UUID);
            BluetoothGattCharacteristic command = service == null ? null : service.getCharacteristic(BLE_COMMAND_UUID);
            BluetoothGattCharacteristic response = service == null ? null : service.getCharacteristic(BLE_RESPONSE_UUID);

            runOnUiThread(() -> {
                // Discards results from a GATT that was replaced or closed while discovery was
                // running.
                if (gatt != bluetoothGatt) {
                    return;
                }
                if (service == null || command == null || response == null) {
                    setBleStatus("BLE: servizio Norvavik non trovato");
                    closeBleGatt();
                    updateButtons();
                    return;
                }
                bleCommandCharacteristic = command;
                bleResponseCharacteristic = response;
                bleConnecting = false;
                bleConnected = true;
                setBleStatus("BLE: connesso Norvavik");
                // Called after the characteristics are stored because it reads
                // bleResponseCharacteristic and bluetoothGatt; replies reach the app only after
                // this subscription.
                enableBleNotifications();
                updateButtons();
            });
        }

        // Older delivery path, where the value is read from the characteristic object itself.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handleBleCharacteristicValue(characteristic, characteristic.getValue());
        }

        // Newer delivery path, where the value arrives as a separate array; both overloads feed
        // the same handler, so either path yields the same lines.
        @Override
        public void onCharacteristicChanged(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                byte[] value
        ) {
            handleBleCharacteristicValue(characteristic, value);
        }
    };

    /**
     * Registered in onCreate; a granted permission opens the port, while a detach stops the reader
     * and releases the port.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                // A missing device extra is treated the same as a refusal.
                if (device != null && granted) {
                    openDevice(device);
                } else {
                    setStatus("Permesso USB negato");
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                closeSerial();
                setStatus("USB scollegata");
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                setStatus("USB rilevata. Premi Connetti USB.");
            }
        }
    };

    /**
     * Polls every 250 ms instead of posting one runnable per step; the while loop fires every step
     * whose time has passed, so a delayed tick catches up. At 18100 ms elapsed with index 2 it
     * fires BRAKE_FRONT_START and stops at the 25000 ms step.
     */
    private final Runnable guidedTick = new Runnable() {
        @Override
        public void run() {
            if (!guidedRunning) {
                return;
            }
            long elapsedMs = System.currentTimeMillis() - guidedStartMs;
            while (guidedStepIndex < GUIDED_SCRIPT.length && elapsedMs >= GUIDED_SCRIPT[guidedStepIndex].timeMs) {
                TestStep step = GUIDED_SCRIPT[guidedStepIndex];
                fireGuidedStep(step);
                guidedStepIndex++;
                // SESSION_END ends the polling: the method returns without reposting and hands
                // over to the delayed completion.
                if ("SESSION_END".equals(step.event)) {
                    scheduleGuidedCompletion();
                    return;
                }
            }
            updateEventText();
            guidedHandler.postDelayed(this, 250);
        }
    };

    /**
     * Holds the last value seen for each channel; a line that updates only some channels leaves
     * the others as they were, and CSV rows copy whatever values are current.
     */
    private final Telemetry telemetry = new Telemetry();

    /**
     * Step times are milliseconds from the test start and must be ascending, because the tick loop
     * stops at the first step still in the future; the last step must be SESSION_END, the only
     * event that stops the ticking.
     */
    private static final TestStep[] GUIDED_SCRIPT = new TestStep[] {
            new TestStep(0, "SESSION_START", "Avvio test guidato. Porta la moto sul tratto di prova."),
            new TestStep(8000, "CONST_SPEED_START", "Mantieni velocita costante."),
            new TestStep(18000, "BRAKE_FRONT_START", "Frena solo con anteriore, progressivo."),
            new TestStep(25000, "BRAKE_RELEASE", "Rilascia."),
            new TestStep(36000, "BRAKE_REAR_START", "Frena solo con posteriore, leggero."),
            new TestStep(43000, "BRAKE_RELEASE", "Rilascia."),
            new TestStep(56000, "CURVE_CONST_START", "Curva a velocita costante."),
            new TestStep(70000, "CURVE_EXIT", "Esci dalla curva e mantieni gas costante."),
            new TestStep(84000, "BUMP_SECTION", "Se prevista, passa sulla sezione irregolare."),
            new TestStep(98000, "SESSION_END", "Test completato. Rallenta e rientra.")
    };

    /**
     * One scripted instruction: when it fires, the event name becomes currentEvent and a CSV
     * marker, and the speech text is spoken.
     */
    private static final class TestStep {
        final long timeMs;
        final String event;
        final String speech;

        TestStep(long timeMs, String event, String speech) {
            this.timeMs = timeMs;
            this.event = event;
            this.speech = speech;
        }
    }

    /**
     * NaN marks a channel never received; the UI shows "--" and the CSV gets an empty cell for it.
     */
    private static final class Telemetry {
        double pPos = Double.NaN;
        double aPos = Double.NaN;
        double pMov = Double.NaN;
        double aMov = Double.NaN;
        double pPwm = Double.NaN;
        double aPwm = Double.NaN;
        double imu = Double.NaN;
        double brk = Double.NaN;
        double acc = Double.NaN;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: preferences must exist before buildUi reads the last TCP IP,
        // and the USB receiver is registered after the views exist because its handlers write to
        // statusText.
        super.onCreate(savedInstanceState);
        configureSystemBars();
        usbManager = (UsbManager) getSystemService(USB_SERVICE);
        appPrefs = getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        initializeAppParamCatalog();
        buildUi();
        initTextToSpeech();
        registerUsbReceiver();
        // Handles the case where the activity was launched by a USB attach intent; later attach
        // intents arrive through onNewIntent.
        handleUsbIntent(getIntent());
    }

    private void configureSystemBars() {
        getWindow().setStatusBarColor(NAV_BAR_COLOR);
        getWindow().setNavigationBarColor(NAV_BAR_COLOR);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleUsbIntent(intent);
    }

    @Override
    protected void onDestroy() {
        stopGuidedTest(false);
        disconnectWifiLog();
        stopAppHotspot(false);
        disconnectBle();
        mainHandler.removeCallbacks(bleScanTimeout);
        closeSerial();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        try {
            unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    /**
     * The whole view tree is built in code: a background image under a scroll view holding a
     * header and four page containers, of which showOnlyPage keeps one visible.
     */
    private void buildUi() {
        FrameLayout pageFrame = new FrameLayout(this);
        pageFrame.setBackgroundColor(COLOR_BG);

        ImageView background = new ImageView(this);
        background.setImageResource(R.drawable.norvavik_background);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setAlpha(0.96f);
        pageFrame.addView(background, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        ScrollView pageScroll = new ScrollView(this);
        pageScroll.setFillViewport(true);
        pageScroll.setClipToPadding(true);
        pageScroll.setBackgroundColor(Color.TRANSPARENT);
        applySystemBarPadding(pageScroll);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(14), dp(10), dp(14), dp(18));
        root.setBackgroundColor(Color.TRANSPARENT);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.norvavik_logo);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setContentDescription("Norvavik");
        logo.setBackground(makeRoundedBackground(0xCC07090D, COLOR_BORDER, 12));
        logo.setPadding(dp(1), dp(1), dp(1), dp(1));
        logo.setClipToOutline(true);
        logo.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(126));
        logoParams.setMargins(0, 0, 0, dp(8));
        root.addView(logo, logoParams);

        statusText = new TextView(this);
        statusText.setText("Collega ESP32 via USB OTG");
        statusText.setTextSize(14);
        statusText.setTextColor(COLOR_MUTED);
        statusText.setPadding(0, dp(6), 0, dp(8));
        root.addView(statusText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        bleStatusText = new TextView(this);
        bleStatusText.setText("BLE: non connesso");
        bleStatusText.setTextSize(13);
        bleStatusText.setTextColor(COLOR_MUTED);
        bleStatusText.setPadding(0, 0, 0, dp(6));
        root.addView(bleStatusText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        mainPage = makePageContainer();
        wifiPage = makePageContainer();
        paramsPage = makePageContainer();
        upgradePage = makePageContainer();
        wifiPage.setVisibility(View.GONE);
        paramsPage.setVisibility(View.GONE);
        upgradePage.setVisibility(View.GONE);
        root.addView(mainPage, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(wifiPage, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(paramsPage, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(upgradePage, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        connectButton = makeIconButton(R.drawable.ic_usb, "USB");
        bleButton = makeIconButton(R.drawable.ic_bluetooth, "Bluetooth");
        wifiPageButton = makeIconButton(R.drawable.ic_wifi, "Wi-Fi");
        upgradePageButton = makeButton("Upgrade");
        buttons.addView(connectButton, new LinearLayout.LayoutParams(0, dp(52), 1));
        buttons.addView(bleButton, new LinearLayout.LayoutParams(0, dp(52), 1));
        buttons.addView(wifiPageButton, new LinearLayout.LayoutParams(0, dp(52), 1));
        buttons.addView(upgradePageButton, new LinearLayout.LayoutParams(0, dp(52), 1));
        mainPage.addView(buttons, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout logButtons = new LinearLayout(this);
        logButtons.setOrientation(LinearLayout.HORIZONTAL);
        logButtons.setGravity(Gravity.CENTER_VERTICAL);
        logButtons.setPadding(0, dp(6), 0, 0);
        startButton = makeButton("Avvia log");
        stopButton = makeButton("Ferma");
        saveButton = makeButton("Salva CSV");
        logButtons.addView(startButton, new LinearLayout.LayoutParams(0, dp(46), 1));
        logButtons.addView(stopButton, new LinearLayout.LayoutParams(0, dp(46), 1));
        mainPage.addView(logButtons, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout saveButtons = new LinearLayout(this);
        saveButtons.setOrientation(LinearLayout.HORIZONTAL);
        saveButtons.setGravity(Gravity.CENTER_VERTICAL);
        saveButtons.setPadding(0, dp(6), 0, 0);
        saveButtons.addView(saveButton, new LinearLayout.LayoutParams(0, dp(44), 1));
        mainPage.addView(saveButtons, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout testButtons = new LinearLayout(this);
        testButtons.setOrientation(LinearLayout.HORIZONTAL);
        testButtons.setGravity(Gravity.CENTER_VERTICAL);
        testButtons.setPadding(0, dp(8), 0, 0);
        guidedButton = makeButton("Test guidato");
        markerButton = makeButton("Marker");
        testButtons.addView(guidedButton, new LinearLayout.LayoutParams(0, dp(46), 1));
        testButtons.addView(markerButton, new LinearLayout.LayoutParams(0, dp(46), 1));
        mainPage.addView(testButtons, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        eventText = new TextView(this);
        eventText.setText("Evento: IDLE");
        eventText.setTextSize(14);
        eventText.setTypeface(Typeface.DEFAULT_BOLD);
        eventText.setTextColor(COLOR_OK);
        eventText.setPadding(0, dp(10), 0, 0);
        mainPage.addView(eventText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView wifiTitle = makeSectionTitle("Wi-Fi ESP32 / TCP");
        wifiTitle.setTextSize(18);
        wifiPage.addView(wifiTitle, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        wifiBackButton = makeButton("Indietro");
        wifiPage.addView(wifiBackButton, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));

        wifiSsidInput = makeInput("SSID Wi-Fi", false);
        wifiPasswordInput = makeInput("Password Wi-Fi", true);
        wifiPage.addView(wifiSsidInput, new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)));
        LinearLayout wifiPickButtons = new LinearLayout(this);
        wifiPickButtons.setOrientation(LinearLayout.HORIZONTAL);
        wifiPickButtons.setGravity(Gravity.CENTER_VERTICAL);
        wifiPickButtons.setPadding(0, dp(6), 0, 0);
        currentWifiButton = makeButton("Rete attuale");
        scanWifiButton = makeButton("Scansiona");
        hotspotButton = makeButton("Hotspot");
        wifiPickButtons.addView(currentWifiButton, new LinearLayout.LayoutParams(0, dp(44), 1));
        wifiPickButtons.addView(scanWifiButton, new LinearLayout.LayoutParams(0, dp(44), 1));
        wifiPickButtons.addView(hotspotButton, new LinearLayout.LayoutParams(0, dp(44), 1));
        wifiPage.addView(wifiPickButtons, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        wifiPage.addView(wifiPasswordInput, new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)));
        showWifiPasswordCheck = new CheckBox(this);
        showWifiPasswordCheck.setText("Mostra password");
        showWifiPasswordCheck.setTextSize(12);
        showWifiPasswordCheck.setTextColor(COLOR_MUTED);
        showWifiPasswordCheck.setPadding(0, 0, 0, dp(4));
        showWifiPasswordCheck.setButtonTintList(new ColorStateList(
                new int[][] {
                        new int[] {android.R.attr.state_checked},
                        new int[0]
                },
                new int[] {COLOR_ACCENT, COLOR_DIM}
        ));
        showWifiPasswordCheck.setOnCheckedChangeListener((button, checked) -> setWifiPasswordVisible(checked));
        wifiPage.addView(showWifiPasswordCheck, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout wifiCommandButtons = new LinearLayout(this);
        wifiCommandButtons.setOrientation(LinearLayout.HORIZONTAL);
        wifiCommandButtons.setGravity(Gravity.CENTER_VERTICAL);
        wifiCommandButtons.setPadding(0, dp(6), 0, 0);
        wifiSendButton = makeButton("Invia Wi-Fi");
        wifiStatusButton = makeButton("Wi-Fi status");
        wifiCommandButtons.addView(wifiSendButton, new LinearLayout.LayoutParams(0, dp(44), 1));
        wifiCommandButtons.addView(wifiStatusButton, new LinearLayout.LayoutParams(0, dp(44), 1));
        wifiPage.addView(wifiCommandButtons, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        esp32ResponseText = new TextView(this);
        esp32ResponseText.setText("ESP32: nessuna risposta comando");
        esp32ResponseText.setTextSize(12);
        esp32ResponseText.setTypeface(Typeface.MONOSPACE);
        esp32ResponseText.setTextColor(COLOR_TEXT);
        esp32ResponseText.setPadding(dp(10), dp(8), dp(10), dp(8));
        esp32ResponseText.setBackground(makeRoundedBackground(COLOR_PANEL, COLOR_BORDER, 6));
        wifiPage.addView(esp32ResponseText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView paramsTitle = makeSectionTitle("Parametri sospensioni");
        paramsTitle.setTextSize(18);
        paramsPage.addView(paramsTitle, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        paramsBackButton = makeButton("Indietro");
        paramsPage.addView(paramsBackButton, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));

        LinearLayout paramButtons = new LinearLayout(this);
        paramButtons.setOrientation(LinearLayout.HORIZONTAL);
        paramButtons.setGravity(Gravity.CENTER_VERTICAL);
        paramButtons.setPadding(0, dp(6), 0, 0);
        paramsLoadButton = makeButton("Carica tutti");
        paramsRefreshButton = makeButton("Aggiorna");
        paramButtons.addView(paramsLoadButton, new LinearLayout.LayoutParams(0, dp(44), 1));
        paramButtons.addView(paramsRefreshButton, new LinearLayout.LayoutParams(0, dp(44), 1));
        paramsPage.addView(paramButtons, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        paramsStatusText = new TextView(this);
        paramsStatusText.setText("Parametri: non caricati");
        paramsStatusText.setTextSize(12);
        paramsStatusText.setTextColor(COLOR_MUTED);
        paramsStatusText.setPadding(0, dp(4), 0, 0);
        paramsPage.addView(paramsStatusText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        paramsListContainer = makePageContainer();
        LinearLayout.LayoutParams paramsListParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        paramsListParams.setMargins(0, dp(8), 0, 0);
        paramsPage.addView(paramsListContainer, paramsListParams);

        TextView wifiLogTitle = makeSectionTitle("Wi-Fi TCP log");
        wifiPage.addView(wifiLogTitle, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        wifiLogIpInput = makeInput("IP ESP32 log TCP", false);
        wifiLogIpInput.setText(appPrefs.getString(PREF_LAST_WIFI_LOG_IP, ""));
        wifiPage.addView(wifiLogIpInput, new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)));

        LinearLayout wifiLogButtons = new LinearLayout(this);
        wifiLogButtons.setOrientation(LinearLayout.HORIZONTAL);
        wifiLogButtons.setGravity(Gravity.CENTER_VERTICAL);
        wifiLogButtons.setPadding(0, dp(6), 0, 0);
        wifiLogConnectButton = makeButton("Connetti Wi-Fi log");
        wifiLogDisconnectButton = makeButton("Disconnetti");
        wifiLogButtons.addView(wifiLogConnectButton, new LinearLayout.LayoutParams(0, dp(44), 1));
        wifiLogButtons.addView(wifiLogDisconnectButton, new LinearLayout.LayoutParams(0, dp(44), 1));
        wifiPage.addView(wifiLogButtons, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        wifiLogStatusText = new TextView(this);
        wifiLogStatusText.setText("Wi-Fi log: non connesso");
        wifiLogStatusText.setTextSize(12);
        wifiLogStatusText.setTextColor(COLOR_MUTED);
        wifiLogStatusText.setPadding(0, dp(4), 0, 0);
        wifiPage.addView(wifiLogStatusText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        pPosRow = new ValueRow("POST pos", "cm", false);
        aPosRow = new ValueRow("ANT pos", "cm", false);
        pMovRow = new ValueRow("POST mov", "%", true);
        aMovRow = new ValueRow("ANT mov", "%", true);
        pPwmRow = new ValueRow("POST pwm", "%", true);
        aPwmRow = new ValueRow("ANT pwm", "%", true);
        imuRow = new ValueRow("IMU", "%", true);
        brkRow = new ValueRow("Frenata", "%", true);
        accRow = new ValueRow("Acc long.", "g", false);

        LinearLayout values = new LinearLayout(this);
        values.setOrientation(LinearLayout.VERTICAL);
        values.setPadding(0, dp(12), 0, dp(8));
        values.addView(pPosRow.view);
        values.addView(aPosRow.view);
        values.addView(pMovRow.view);
        values.addView(aMovRow.view);
        values.addView(pPwmRow.view);
        values.addView(aPwmRow.view);
        values.addView(imuRow.view);
        values.addView(brkRow.view);
        values.addView(accRow.view);
        mainPage.addView(values, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        sampleText = new TextView(this);
        sampleText.setText("Campioni: 0");
        sampleText.setTextSize(13);
        sampleText.setTextColor(COLOR_MUTED);
        sampleText.setPadding(0, dp(4), 0, dp(8));
        mainPage.addView(sampleText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        rawText = new TextView(this);
        rawText.setText("Ultima riga dati");
        rawText.setTextSize(12);
        rawText.setTextColor(COLOR_TEXT);
        rawText.setTypeface(Typeface.MONOSPACE);
        rawText.setPadding(dp(10), dp(10), dp(10), dp(10));
        rawText.setBackground(makeRoundedBackground(COLOR_PANEL, COLOR_BORDER, 6));
        mainPage.addView(rawText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        paramsPageButton = makeButton("Parametri sospensioni");
        LinearLayout.LayoutParams paramsButtonParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50));
        paramsButtonParams.setMargins(0, dp(14), 0, 0);
        mainPage.addView(paramsPageButton, paramsButtonParams);

        // Must run before the listener wiring and updateButtons below, because it creates the
        // upgrade and OTA buttons they dereference.
        buildUpgradePage();

        pageScroll.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        pageFrame.addView(pageScroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(pageFrame);
        // Asks for a fresh inset dispatch so the listener set by applySystemBarPadding applies its
        // padding on first layout.
        pageScroll.requestApplyInsets();

        connectButton.setOnClickListener(v -> connectUsb());
        bleButton.setOnClickListener(v -> toggleBleConnection());
        wifiPageButton.setOnClickListener(v -> showWifiPage());
        wifiBackButton.setOnClickListener(v -> showMainPage());
        startButton.setOnClickListener(v -> startLog());
        stopButton.setOnClickListener(v -> stopLog());
        saveButton.setOnClickListener(v -> saveCsv());
        guidedButton.setOnClickListener(v -> {
            if (guidedRunning) {
                stopGuidedTest(true);
            } else {
                startGuidedTest();
            }
        });
        markerButton.setOnClickListener(v -> addManualMarker());
        currentWifiButton.setOnClickListener(v -> fillCurrentWifiSsid());
        scanWifiButton.setOnClickListener(v -> scanWifiNetworks());
        hotspotButton.setOnClickListener(v -> toggleAppHotspot());
        wifiSendButton.setOnClickListener(v -> sendWifiToEsp32());
        wifiStatusButton.setOnClickListener(v -> requestWifiStatusAndAutoLog());
        upgradePageButton.setOnClickListener(v -> showUpgradePage());
        upgradeBackButton.setOnClickListener(v -> showMainPage());
        otaUrlButton.setOnClickListener(v -> sendOtaUrlToEsp32());
        otaStatusButton.setOnClickListener(v -> sendSerialCommand("OTA_STATUS", "OTA_STATUS"));
        otaCheckButton.setOnClickListener(v -> sendSerialCommand("OTA_CHECK", "OTA_CHECK"));
        otaUpdateButton.setOnClickListener(v -> sendSerialCommand("OTA_UPDATE", "OTA_UPDATE"));
        otaAutoCheckButton.setOnClickListener(v -> sendOtaAutoCheckToggle());
        otaAutoInstallButton.setOnClickListener(v -> sendOtaAutoInstallToggle());
        paramsPageButton.setOnClickListener(v -> showParamsPage());
        paramsBackButton.setOnClickListener(v -> showMainPage());
        paramsLoadButton.setOnClickListener(v -> loadParamsFromEsp32());
        paramsRefreshButton.setOnClickListener(v -> loadParamsFromEsp32());
        wifiLogConnectButton.setOnClickListener(v -> connectWifiLog());
        wifiLogDisconnectButton.setOnClickListener(v -> disconnectWifiLog());
        // Runs after every button exists, because updateButtons calls setEnabled on each one
        // without null checks.
        updateButtons();
        updateTelemetryUi();
    }
    /**
     * Pads the scroll view by the status bar inset on top and the navigation bar inset plus 32 dp
     * at the bottom; at density 2.0 with a 48 px navigation bar the bottom padding is 64 + 48 =
     * 112 px.
     */
    private void applySystemBarPadding(View targetView) {
        targetView.setOnApplyWindowInsetsListener((view, insets) -> {
            int statusTop;
            int navBottom;
            // Android 11 and later read the combined system-bar insets; older versions use the
            // system-window inset getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets insetsBars = insets.getInsets(WindowInsets.Type.systemBars());
                statusTop = insetsBars.top;
                navBottom = insetsBars.bottom;
            } else {
                statusTop = insets.getSystemWindowInsetTop();
                navBottom = insets.getSystemWindowInsetBottom();
            }
            view.setPadding(0, statusTop, 0, dp(32) + navBottom);
            return insets;
        });
    }

    /**
     * Fills the upgrade page and creates every OTA button referenced later by the listeners,
     * updateButtons and refreshButtonStyles.
     */
    private void buildUpgradePage() {
        TextView title = makeSectionTitle("Aggiornamenti");
        title.setTextSize(18);
        upgradePage.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        upgradeBackButton = makeButton("Indietro");
        upgradePage.addView(upgradeBackButton, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));

        otaInstalledText = makeInfoText("Installata: --");
        otaAvailableText = makeInfoText("Disponibile: --");
        otaModeText = makeInfoText("Aggiornamento automatico: OFF");
        upgradePage.addView(otaInstalledText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        upgradePage.addView(otaAvailableText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        upgradePage.addView(otaModeText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        otaUrlInput = makeInput("URL manifest OTA", false);
        otaUrlInput.setText(DEFAULT_OTA_MANIFEST_URL);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        inputParams.setMargins(0, dp(10), 0, 0);
        upgradePage.addView(otaUrlInput, inputParams);
        otaStatusButton = makeButton("Versione installata");
        otaCheckButton = makeButton("Versione disponibile");
        otaUrlButton = makeButton("Salva URL manifest");
        upgradePage.addView(otaUrlButton, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
        otaAutoCheckButton = makeButton("Check auto OFF");
        otaAutoInstallButton = makeButton("Aggiornamento automatico OFF");
        LinearLayout.LayoutParams autoParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(44));
        autoParams.setMargins(0, dp(6), 0, 0);
        upgradePage.addView(otaAutoInstallButton, autoParams);

        otaUpdateButton = makeButton("Forza aggiornamento ora");
        LinearLayout.LayoutParams updateParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50));
        updateParams.setMargins(0, dp(10), 0, 0);
        upgradePage.addView(otaUpdateButton, updateParams);

        otaResponseText = new TextView(this);
        otaResponseText.setText("OTA: nessuna risposta");
        otaResponseText.setTextSize(12);
        otaResponseText.setTypeface(Typeface.MONOSPACE);
        otaResponseText.setTextColor(COLOR_TEXT);
        otaResponseText.setPadding(dp(10), dp(8), dp(10), dp(8));
        otaResponseText.setBackground(makeRoundedBackground(COLOR_PANEL, COLOR_BORDER, 6));
        LinearLayout.LayoutParams responseParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        responseParams.setMargins(0, dp(10), 0, 0);
        upgradePage.addView(otaResponseText, responseParams);

        updateOtaInfoText();
    }

    private LinearLayout makePageContainer() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(0, 0, 0, 0);
        return page;
    }

    /**
     * Shared monospace panel used for the OTA info lines and the value line of boolean parameter
     * rows.
     */
    private TextView makeInfoText(String value) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(13);
        text.setTextColor(COLOR_TEXT);
        text.setTypeface(Typeface.MONOSPACE);
        text.setPadding(dp(10), dp(8), dp(10), dp(8));
        text.setBackground(makeRoundedBackground(COLOR_PANEL, COLOR_BORDER, 6));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(6), 0, 0);
        text.setLayoutParams(params);
        return text;
    }

    /**
     * When a command link exists, asks for the installed version and, 400 ms later, the available
     * one; updateOtaStateFromLine fills the page from the replies.
     */
    private void showUpgradePage() {
        showOnlyPage(upgradePage);
        setStatus("Pagina aggiornamenti");
        updateButtons();
        if (serialPort != null || isBleCommandReady()) {
            sendSerialCommand("OTA_STATUS", "OTA_STATUS");
            mainHandler.postDelayed(() -> sendSerialCommand("OTA_CHECK", "OTA_CHECK"), 400);
        }
    }

    private void showWifiPage() {
        showOnlyPage(wifiPage);
        setStatus("Pagina Wi-Fi");
        updateButtons();
    }

    /**
     * Loads parameters automatically only when none are marked loaded yet; otherwise the list is
     * redrawn from the values already held.
     */
    private void showParamsPage() {
        showOnlyPage(paramsPage);
        setStatus("Pagina parametri");
        updateButtons();
        if (!hasLoadedParams() && (serialPort != null || isBleCommandReady())) {
            loadParamsFromEsp32();
        } else {
            renderParamsPage();
        }
    }

    private void showMainPage() {
        showOnlyPage(mainPage);
        setStatus("Norvavik pronto");
        updateButtons();
    }

    /**
     * Keeps exactly one page visible by comparing each container with the requested one.
     */
    private void showOnlyPage(LinearLayout page) {
        mainPage.setVisibility(page == mainPage ? View.VISIBLE : View.GONE);
        wifiPage.setVisibility(page == wifiPage ? View.VISIBLE : View.GONE);
        paramsPage.setVisibility(page == paramsPage ? View.VISIBLE : View.GONE);
        upgradePage.setVisibility(page == upgradePage ? View.VISIBLE : View.GONE);
    }

    /**
     * Initialisation is asynchronous; the callback runs after the constructor returns, so the tts
     * field is already assigned when setLanguage is called on it. Missing or unsupported language
     * data leaves ttsReady false.
     */
    private void initTextToSpeech() {
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                int result = tts.setLanguage(Locale.ITALIAN);
                ttsReady = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
            } else {
                ttsReady = false;
            }
        });
    }

    /**
     * Base factory for every text button; styleButton gives it the inactive colours until
     * refreshButtonStyles runs.
     */
    private Button makeButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(11);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(dp(4), 0, dp(4), 0);
        styleButton(button, false);
        return button;
    }

    /**
     * Icon-only variant: the drawable sits above an empty label and the content description
     * supplies the accessible name.
     */
    private Button makeIconButton(int drawableRes, String description) {
        Button button = makeButton("");
        button.setContentDescription(description);
        button.setGravity(Gravity.CENTER);
        button.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
        button.setCompoundDrawablePadding(0);
        button.setPadding(0, 0, 0, 0);
        return button;
    }

    private TextView makeSectionTitle(String label) {
        TextView textView = new TextView(this);
        textView.setText(label);
        textView.setTextSize(15);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(COLOR_TEXT);
        textView.setPadding(0, dp(14), 0, dp(5));
        return textView;
    }

    /**
     * Password fields hide their text; the others are single-line URI-style text fields, used for
     * SSID, IP and URL input.
     */
    private EditText makeInput(String hint, boolean password) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setSingleLine(true);
        editText.setTextSize(13);
        editText.setTextColor(COLOR_TEXT);
        editText.setHintTextColor(COLOR_DIM);
        editText.setPadding(dp(10), 0, dp(10), 0);
        editText.setBackground(makeRoundedBackground(COLOR_PANEL, COLOR_BORDER, 6));
        if (password) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        }
        return editText;
    }

    /**
     * Rounded panel background with a 1 dp border; the radius argument is in dp.
     */
    private GradientDrawable makeRoundedBackground(int fillColor, int strokeColor, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * Reads the button's enabled state, so it must run after setEnabled; updateButtons calls
     * refreshButtonStyles last for this reason. An enabled active button gets the dark accent fill
     * and accent border, a disabled one the panel fill, dim text and 62 % opacity.
     */
    private void styleButton(Button button, boolean active) {
        if (button == null) {
            return;
        }
        boolean enabled = button.isEnabled();
        int fill = enabled ? (active ? COLOR_ACCENT_DARK : COLOR_PANEL_2) : COLOR_PANEL;
        int stroke = enabled ? (active ? COLOR_ACCENT : COLOR_BORDER) : 0xFF202632;
        int text = enabled ? COLOR_TEXT : COLOR_DIM;
        button.setTextColor(text);
        button.setAlpha(enabled ? 1f : 0.62f);
        button.setBackground(makeRoundedBackground(fill, stroke, 6));
    }

    /**
     * The second argument marks the highlighted buttons: some always, others only while BLE, the
     * guided test, an OTA option or the hotspot is on.
     */
    private void refreshButtonStyles() {
        styleButton(connectButton, false);
        styleButton(bleButton, bleConnected || bleConnecting || bleScanning);
        styleButton(wifiPageButton, false);
        styleButton(startButton, true);
        styleButton(stopButton, true);
        styleButton(saveButton, false);
        styleButton(guidedButton, guidedRunning);
        styleButton(markerButton, false);
        styleButton(upgradePageButton, false);
        styleButton(upgradeBackButton, false);
        styleButton(wifiBackButton, false);
        styleButton(wifiSendButton, true);
        styleButton(wifiStatusButton, false);
        styleButton(otaUrlButton, false);
        styleButton(otaStatusButton, false);
        styleButton(otaCheckButton, false);
        styleButton(otaUpdateButton, true);
        styleButton(otaAutoCheckButton, otaAutoCheckEnabled);
        styleButton(otaAutoInstallButton, otaAutoInstallEnabled);
        styleButton(paramsPageButton, true);
        styleButton(paramsBackButton, false);
        styleButton(paramsLoadButton, false);
        styleButton(paramsRefreshButton, true);
        styleButton(currentWifiButton, false);
        styleButton(scanWifiButton, false);
        styleButton(hotspotButton, localHotspotReservation != null);
        styleButton(wifiLogConnectButton, true);
        styleButton(wifiLogDisconnectButton, true);
    }

    /**
     * Switches between visible and hidden password input and then moves the cursor to the end of
     * the text.
     */
    private void setWifiPasswordVisible(boolean visible) {
        if (wifiPasswordInput == null) {
            return;
        }
        int inputType = InputType.TYPE_CLASS_TEXT
                | (visible
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD);
        wifiPasswordInput.setInputType(inputType);
        wifiPasswordInput.setSelection(wifiPasswordInput.getText().length());
    }

    /**
     * On Android 13 and later the receiver is registered as not exported; the permission broadcast
     * still reaches it because the PendingIntent targets this package explicitly.
     */
    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
    }

    private void handleUsbIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            setStatus("USB rilevata. Premi Connetti USB.");
        }
    }

    /**
     * Uses only the first device found by the driver prober. Without permission it asks the system
     * and returns; usbReceiver receives the answer and calls openDevice.
     */
    private void connectUsb() {
        if (serialPort != null) {
            setStatus("Gia' connesso");
            return;
        }

        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        if (drivers.isEmpty()) {
            setStatus("Nessun adattatore seriale USB trovato");
            return;
        }

        UsbDevice device = drivers.get(0).getDevice();
        if (!usbManager.hasPermission(device)) {
            // Mutable because the system adds the device and the grant result as extras to this
            // intent before broadcasting it.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
                    PendingIntent.FLAG_MUTABLE
            );
            usbManager.requestPermission(device, permissionIntent);
            setStatus("Richiesta permesso USB...");
            return;
        }

        openDevice(device);
    }

    /**
     * Probes the drivers again to find the one for the given device, falling back to the first
     * driver found, then opens its first port at 115200 8N1 with DTR and RTS raised. On any
     * failure the raw connection is closed and serialPort is reset to null.
     */
    private void openDevice(UsbDevice device) {
        closeSerial();

        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        UsbSerialDriver selectedDriver = null;
        for (UsbSerialDriver driver : drivers) {
            if (driver.getDevice().equals(device)) {
                selectedDriver = driver;
                break;
            }
        }
        if (selectedDriver == null && !drivers.isEmpty()) {
            selectedDriver = drivers.get(0);
        }
        if (selectedDriver == null || selectedDriver.getPorts().isEmpty()) {
            setStatus("Driver seriale non trovato");
            return;
        }

        UsbDeviceConnection connection = usbManager.openDevice(selectedDriver.getDevice());
        if (connection == null) {
            setStatus("Apertura USB fallita");
            return;
        }

        try {
            serialPort = selectedDriver.getPorts().get(0);
            serialPort.open(connection);
            serialPort.setParameters(BAUD_RATE, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            serialPort.setDTR(true);
            serialPort.setRTS(true);
            startReaderThread();
            setStatus("Connesso a " + BAUD_RATE + " baud");
        } catch (Exception e) {
            try {
                connection.close();
            } catch (Exception ignored) {
            }
            serialPort = null;
            setStatus("Errore seriale: " + e.getMessage());
        }
        updateButtons();
    }

    /**
     * Reads with a 250 ms timeout so the loop rechecks readerRunning at least that often; each
     * non-empty chunk is decoded as UTF-8 and posted to the UI thread.
     */
    private void startReaderThread() {
        readerRunning = true;
        readerThread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (readerRunning && serialPort != null) {
                try {
                    int len = serialPort.read(buffer, 250);
                    if (len > 0) {
                        String chunk = new String(buffer, 0, len, StandardCharsets.UTF_8);
                        runOnUiThread(() -> handleSerialChunk(chunk));
                    }
                } catch (IOException e) {
                    // On a read error the close is posted to the UI thread, so closeSerial runs on
                    // the main thread rather than joining the reader thread from inside itself.
                    runOnUiThread(() -> {
                        setStatus("Lettura interrotta: " + e.getMessage());
                        closeSerial();
                    });
                    break;
                }
            }
        }, "norvavik-serial-reader");
        readerThread.start();
    }

    /**
     * Clearing the flag first lets the reader leave its loop; the 400 ms join covers one 250 ms
     * read timeout. The current-thread check skips a self-join, and the button refresh is routed
     * through runOnUiThreadSafe because this can be called from any thread.
     */
    private void closeSerial() {
        readerRunning = false;
        if (readerThread != null && readerThread != Thread.currentThread()) {
            try {
                readerThread.join(400);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        readerThread = null;
        if (serialPort != null) {
            try {
                serialPort.close();
            } catch (IOException ignored) {
            }
            serialPort = null;
        }
        runOnUiThreadSafe(this::updateButtons);
    }

    /**
     * Runs the task at once on the main thread, otherwise posts it there.
     */
    private void runOnUiThreadSafe(Runnable runnable) {
        if (Thread.currentThread() == getMainLooper().getThread()) {
            runnable.run();
        } else {
            runOnUiThread(runnable);
        }
    }

    /**
     * A single button both starts a scan and cancels any scan, connection attempt or open
     * connection.
     */
    private void toggleBleConnection() {
        if (bleScanning || bleConnecting || bleConnected) {
            disconnectBle();
        } else {
            startBleScan();
        }
    }

    /**
     * Checks permissions, adapter presence and whether Bluetooth is on before scanning. The scan
     * has no filter; matching is done per result in isNorvavikBleResult, and any earlier GATT is
     * closed before the flags are reset.
     */
    private void startBleScan() {
        if (!hasBlePermissions()) {
            requestBlePermissions();
            return;
        }
        if (bluetoothAdapter == null) {
            setBleStatus("BLE: non disponibile");
            return;
        }
        try {
            if (!bluetoothAdapter.isEnabled()) {
                setBleStatus("BLE: attiva Bluetooth sul telefono");
                return;
            }
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
        } catch (SecurityException ignored) {
            setBleStatus("BLE: permesso scansione negato");
            return;
        }
        if (bleScanner == null) {
            setBleStatus("BLE: scanner non disponibile");
            return;
        }

        closeBleGatt();
        bleScanning = true;
        bleConnecting = false;
        bleConnected = false;
        setBleStatus("BLE: scansione Norvavik...");
        updateButtons();

        try {
            bleScanner.startScan(bleScanCallback);
            mainHandler.postDelayed(bleScanTimeout, BLE_SCAN_TIMEOUT_MS);
        } catch (SecurityException ignored) {
            bleScanning = false;
            setBleStatus("BLE: permesso scansione negato");
            updateButtons();
        }
    }

    /**
     * Clears the flag and the pending timeout before stopping the scanner, so both still happen
     * when the scanner is null or stopScan throws.
     */
    private void stopBleScan() {
        if (!bleScanning) {
            return;
        }
        bleScanning = false;
        mainHandler.removeCallbacks(bleScanTimeout);
        if (bleScanner == null) {
            return;
        }
        try {
            bleScanner.stopScan(bleScanCallback);
        } catch (SecurityException ignored) {
        } finally {
            bleScanner = null;
        }
    }

    /**
     * Results can keep arriving after the first match; the bleScanning check on the UI thread lets
     * only the first one connect, because connectBleDevice clears the flag through stopBleScan.
     */
    private void handleBleScanResult(ScanResult result) {
        if (result == null || !isNorvavikBleResult(result)) {
            return;
        }
        runOnUiThread(() -> {
            if (!bleScanning) {
                return;
            }
            connectBleDevice(result.getDevice());
        });
    }

    /**
     * A result matches when it advertises the service UUID or its advertised name contains the
     * expected text; the cached device name is checked last, and only with connect permission,
     * because on Android 12 and later reading it needs that permission.
     */
    private boolean isNorvavikBleResult(ScanResult result) {
        if (result.getScanRecord() != null) {
            List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();
            if (serviceUuids != null) {
                for (ParcelUuid uuid : serviceUuids) {
                    if (BLE_SERVICE_UUID.equals(uuid.getUuid())) {
                        return true;
                    }
                }
            }
            String advertisedName = result.getScanRecord().getDeviceName();
            if (isNorvavikName(advertisedName)) {
                return true;
            }
        }
        if (!hasBleConnectPermission()) {
            return false;
        }
        try {
            return isNorvavikName(result.getDevice().getName());
        } catch (SecurityException ignored) {
            return false;
        }
    }

    private boolean isNorvavikName(String name) {
        return name != null && name.toLowerCase(Locale.US).contains("norvavik");
    }

    /**
     * Stops scanning before connecting, then opens a direct (non-auto-connect) LE link; progress
     * is reported through bleGattCallback, and a null return means the attempt never started.
     */
    private void connectBleDevice(BluetoothDevice device) {
        stopBleScan();
        if (!hasBleConnectPermission()) {
            requestBlePermissions();
            return;
        }
        closeBleGatt();
        bleConnecting = true;
        bleConnected = false;
        setBleStatus("BLE: connessione a " + getBleDeviceLabel(device) + "...");
        updateButtons();
        try {
            bluetoothGatt = device.connectGatt(this, false, bleGattCallback, BluetoothDevice.TRANSPORT_LE);
            if (bluetoothGatt == null) {
                bleConnecting = false;
                setBleStatus("BLE: connessione non avviata");
                updateButtons();
            }
        } catch (SecurityException ignored) {
            bleConnecting = false;
            setBleStatus("BLE: permesso connessione negato");
            updateButtons();
        }
    }

    /**
     * Uses the device name, or its address when the name is blank; without connect permission it
     * returns a fixed label instead of reading either.
     */
    private String getBleDeviceLabel(BluetoothDevice device) {
        if (device == null || !hasBleConnectPermission()) {
            return "Norvavik";
        }
        try {
            String name = device.getName();
            return name == null || name.trim().isEmpty() ? device.getAddress() : name;
        } catch (SecurityException ignored) {
            return "Norvavik";
        }
    }

    private void disconnectBle() {
        stopBleScan();
        closeBleGatt();
        setBleStatus("BLE: disconnesso");
        updateButtons();
    }

    /**
     * The BLE fields are reset before the null check, so they are cleared even with no open GATT.
     * The field is nulled before disconnecting, so callbacks from this GATT fail the gatt ==
     * bluetoothGatt checks and are treated as stale.
     */
    private void closeBleGatt() {
        bleCommandCharacteristic = null;
        bleResponseCharacteristic = null;
        bleLineBuffer.setLength(0);
        bleConnecting = false;
        bleConnected = false;
        if (bluetoothGatt == null) {
            return;
        }
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        try {
            if (hasBleConnectPermission()) {
                gatt.disconnect();
            }
        } catch (SecurityException ignored) {
        }
        try {
            gatt.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Android 12 and later need both scan and connect permissions; older versions need fine
     * location to scan.
     */
    private boolean hasBlePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Before Android 12 no runtime connect permission exists, so this is true there.
     */
    private boolean hasBleConnectPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestBlePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(new String[] {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            }, BLE_PERMISSION_REQUEST);
        } else {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, BLE_PERMISSION_REQUEST);
        }
    }

    /**
     * Enables notifications locally and writes the enable value to the descriptor; both steps are
     * needed for the board to send replies, and with no descriptor only the local step is done.
     */
    private void enableBleNotifications() {
        if (bluetoothGatt == null || bleResponseCharacteristic == null || !hasBleConnectPermission()) {
            return;
        }
        try {
            bluetoothGatt.setCharacteristicNotification(bleResponseCharacteristic, true);
            BluetoothGattDescriptor descriptor = bleResponseCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
            if (descriptor == null) {
                return;
            }
            // Android 13 and later pass the value directly to writeDescriptor; older versions set
            // it on the descriptor first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bluetoothGatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
            }
        } catch (SecurityException ignored) {
            setBleStatus("BLE: permesso notifiche negato");
        }
    }

    /**
     * Ignores empty values and notifications from any characteristic other than the response one,
     * then decodes the bytes as UTF-8 on the callback thread and posts the text to the UI thread.
     */
    private void handleBleCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == null || value == null || value.length == 0 || !BLE_RESPONSE_UUID.equals(characteristic.getUuid())) {
            return;
        }
        String chunk = new String(value, StandardCharsets.UTF_8);
        runOnUiThread(() -> handleBleChunk(chunk));
    }

    private void handleSerialChunk(String chunk) {
        handleIncomingChunk(chunk, lineBuffer);
    }

    private void handleBleChunk(String chunk) {
        handleIncomingChunk(chunk, bleLineBuffer);
    }

    /**
     * Splits on '\n', drops '\r' and keeps any unfinished tail in the per-transport buffer. The
     * chunk "Ppos=1.2\r\nApo" emits "Ppos=1.2" and leaves "Apo" waiting for the rest of its line.
     */
    private void handleIncomingChunk(String chunk, StringBuilder buffer) {
        for (int i = 0; i < chunk.length(); i++) {
            char c = chunk.charAt(i);
            if (c == '\n') {
                String line = buffer.toString().trim();
                buffer.setLength(0);
                if (!line.isEmpty()) {
                    handleSerialLine(line);
                }
            } else if (c != '\r') {
                buffer.append(c);
            }
        }
    }

    /**
     * The IP is saved and the running flag set before the thread starts, so a second tap sees the
     * flag and is refused.
     */
    private void connectWifiLog() {
        if (wifiLogRunning) {
            setWifiLogStatus("Wi-Fi log: gia' connesso");
            return;
        }
        String host = wifiLogIpInput == null ? "" : wifiLogIpInput.getText().toString().trim();
        if (host.isEmpty()) {
            Toast.makeText(this, "Inserisci IP ESP32", Toast.LENGTH_SHORT).show();
            return;
        }
        saveLastWifiLogIp(host);
        wifiLogRunning = true;
        setWifiLogStatus("Wi-Fi log: connessione a " + host + ":" + WIFI_LOG_PORT + "...");
        updateButtons();
        wifiLogThread = new Thread(() -> runWifiLogReader(host), "norvavik-wifi-log");
        wifiLogThread.start();
    }

    /**
     * Connects with a 5 s timeout and forwards each non-blank trimmed line to handleSerialLine on
     * the UI thread. The finally block resets the running flag and socket field whether the stream
     * ended, failed or was closed by disconnectWifiLog.
     */
    private void runWifiLogReader(String host) {
        Socket socket = new Socket();
        wifiLogSocket = socket;
        try {
            socket.connect(new InetSocketAddress(host, WIFI_LOG_PORT), 5000);
            // A disconnect requested during the connect attempt makes the thread exit without
            // reporting success.
            if (!wifiLogRunning) {
                return;
            }
            runOnUiThread(() -> {
                setWifiLogStatus("Wi-Fi log: connesso a " + host + ":" + WIFI_LOG_PORT);
                setStatus("Wi-Fi TCP log connesso");
                updateButtons();
            });

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while (wifiLogRunning && (line = reader.readLine()) != null) {
                    String trimmed = line.trim();
                    if (!trimmed.isEmpty()) {
                        runOnUiThread(() -> handleSerialLine(trimmed));
                    }
                }
            }
            // Status messages are posted only when the end was not requested, so a user disconnect
            // does not show up as an error.
            if (wifiLogRunning) {
                runOnUiThread(() -> setWifiLogStatus("Wi-Fi log: disconnesso"));
            }
        } catch (IOException e) {
            if (wifiLogRunning) {
                runOnUiThread(() -> setWifiLogStatus("Wi-Fi log: errore " + e.getMessage()));
            }
        } finally {
            wifiLogRunning = false;
            wifiLogSocket = null;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            runOnUiThreadSafe(this::updateButtons);
        }
    }

    /**
     * Closing the socket makes the blocked readLine throw, which ends the reader; the 400 ms join
     * gives it time to exit before the fields are cleared.
     */
    private void disconnectWifiLog() {
        wifiLogRunning = false;
        if (wifiLogSocket != null) {
            try {
                wifiLogSocket.close();
            } catch (IOException ignored) {
            }
            wifiLogSocket = null;
        }
        if (wifiLogThread != null && wifiLogThread != Thread.currentThread()) {
            try {
                wifiLogThread.join(400);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        wifiLogThread = null;
        setWifiLogStatus("Wi-Fi log: disconnesso");
        updateButtons();
    }

    /**
     * Sends WIFI_CONNECT and, 8 s later, WIFI_STATUS, and arms the auto-connect flags;
     * wifiReconnectRequested starts true because a connect was just sent, so a "not connected"
     * status does not send another.
     */
    private void requestWifiStatusAndAutoLog() {
        autoConnectWifiLogAfterStatus = true;
        wifiReconnectRequested = true;
        setWifiLogStatus("Wi-Fi log: connessione Wi-Fi ESP32...");
        sendSerialCommand("WIFI_CONNECT", "WIFI_CONNECT");
        mainHandler.postDelayed(() -> sendSerialCommand("WIFI_STATUS", "WIFI_STATUS"), 8000);
    }

    /**
     * Central handler for lines from all three transports; every handler below inspects every line
     * and acts only on the prefixes it knows.
     */
    private void handleSerialLine(String line) {
        lineCount++;
        boolean parsed = parseTelemetryLine(line, telemetry);
        rawText.setText(line);
        String upperLine = line.toUpperCase(Locale.US);
        // Board replies are recognised by the "DC:" prefix or a leading WIFI or OTA in any case,
        // and are mirrored into the reply panels.
        if (line.startsWith("DC:") || upperLine.startsWith("WIFI") || upperLine.startsWith("OTA")) {
            setEsp32Response("ESP32: " + line);
        }
        updateOtaStateFromLine(line);
        updateParamsFromLine(line);
        updateWifiLogIpFromLine(line);
        sampleText.setText("Campioni: " + lineCount + buildStateSuffix());
        if (parsed) {
            updateTelemetryUi();
        }
        // Only data lines become CSV rows; event markers are written separately by
        // appendEventMarker.
        if (logging) {
            appendCsvLine(line);
        }
    }

    /**
     * Status, ready and pong lines update the installed-version fields, the manifest URL and both
     * auto flags from key=value tokens; a field missing from the line keeps its previous value.
     */
    private void updateOtaStateFromLine(String line) {
        if (line.startsWith("DC:OTA_STATUS") || line.startsWith("DC:OTA_MODULE_READY") || line.startsWith("DC:PONG")) {
            String fw = extractTokenValue(line, "fw");
            String build = extractTokenValue(line, "build");
            String manifest = extractTokenValue(line, "manifest");
            if (!fw.isEmpty()) {
                otaInstalledVersion = fw;
            }
            if (!build.isEmpty()) {
                otaInstalledBuild = build;
            }
            if (!manifest.isEmpty() && otaUrlInput != null) {
                otaUrlInput.setText(manifest);
                otaUrlInput.setSelection(otaUrlInput.getText().length());
            }
            String autoCheck = extractTokenValue(line, "autoCheck");
            String autoInstall = extractTokenValue(line, "autoInstall");
            if (!autoCheck.isEmpty()) {
                // "1" or "true" in any case enables the flag; any other non-empty value disables
                // it.
                otaAutoCheckEnabled = "1".equals(autoCheck) || "true".equalsIgnoreCase(autoCheck);
            }
            if (!autoInstall.isEmpty()) {
                otaAutoInstallEnabled = "1".equals(autoInstall) || "true".equalsIgnoreCase(autoInstall);
            }
            updateOtaInfoText();
            updateButtons();
            return;
        }

        if (line.startsWith("DC:OTA_MANIFEST")) {
            String version = extractTokenValue(line, "version");
            String build = extractTokenValue(line, "build");
            String available = extractTokenValue(line, "available");
            if (!version.isEmpty()) {
                otaAvailableVersion = version;
            }
            if (!build.isEmpty()) {
                otaAvailableBuild = build;
            }
            if (!available.isEmpty()) {
                // Only "1" means an update is available; any other value is shown as already up to
                // date.
                otaAvailability = "1".equals(available) ? "update disponibile" : "gia' aggiornata";
            }
            updateOtaInfoText();
            updateButtons();
            return;
        }

        // Progress replaces the available-version line with a percentage until the next
        // updateOtaInfoText call redraws it.
        if (line.startsWith("DC:OTA_PROGRESS")) {
            String pct = extractTokenValue(line, "pct");
            if (!pct.isEmpty() && otaAvailableText != null) {
                otaAvailableText.setText("Aggiornamento: " + pct + "%");
            }
        }
    }

    private void updateOtaInfoText() {
        if (otaInstalledText != null) {
            otaInstalledText.setText("Installata: " + otaInstalledVersion + "  build " + otaInstalledBuild);
        }
        if (otaAvailableText != null) {
            otaAvailableText.setText("Disponibile: " + otaAvailableVersion + "  build " + otaAvailableBuild + "  " + otaAvailability);
        }
        if (otaModeText != null) {
            otaModeText.setText("Aggiornamento automatico: " + (otaAutoInstallEnabled ? "ON" : "OFF"));
        }
    }

    /**
     * Begin marks every parameter unloaded so the count restarts, end finishes the load with one
     * retry allowed, and each "DC:PARAM " line in between is merged and shown as the latest value
     * received.
     */
    private void updateParamsFromLine(String line) {
        if ("DC:PARAM_BEGIN".equals(line)) {
            paramsListResponseStarted = true;
            markAllParamsUnloaded();
            setParamsStatus("Parametri: caricamento...");
            renderParamsPage();
            updateButtons();
            return;
        }
        if ("DC:PARAM_END".equals(line)) {
            finishParamLoad(true);
            return;
        }
        if (!line.startsWith("DC:PARAM ")) {
            return;
        }

        AppParam param = AppParam.fromLine(line);
        if (param == null || param.key.isEmpty()) {
            return;
        }

        mergeAppParam(param);
        AppParam updated = appParams.get(param.key);
        setParamsStatus("Parametro: " + (updated == null ? param.key : updated.displayName()) + " = " + (updated == null ? param.displayValue() : updated.displayValue()));
        renderParamsPage();
        updateButtons();
    }

    /**
     * Drives the automatic TCP connection. A connect failure ends the attempt, one "not connected"
     * status triggers a single reconnect, and a status that is connected and carries a usable ip
     * token starts connectWifiLog 250 ms later.
     */
    private void updateWifiLogIpFromLine(String line) {
        String upperLine = line.toUpperCase(Locale.US);
        if (autoConnectWifiLogAfterStatus && line.startsWith("DC:ERR WIFI_CONNECT_FAIL")) {
            autoConnectWifiLogAfterStatus = false;
            wifiReconnectRequested = false;
            setWifiLogStatus("Wi-Fi log: ESP32 non connesso al Wi-Fi");
            return;
        }
        // A status reporting "not connected" triggers one reconnect attempt before giving up.
        if (autoConnectWifiLogAfterStatus && !wifiReconnectRequested && line.startsWith("DC:WIFI ")
                && !upperLine.contains("STATUS=CONNECTED") && !upperLine.startsWith("DC:WIFI CONNECTED")) {
            wifiReconnectRequested = true;
            setWifiLogStatus("Wi-Fi log: connessione Wi-Fi ESP32...");
            mainHandler.postDelayed(() -> sendSerialCommand("WIFI_CONNECT", "WIFI_CONNECT"), 250);
            return;
        }
        // Every line with a valid ip token is looked at, but the IP field is overwritten only when
        // it is empty or the line mentions wifi, so an ip token in some other reply does not
        // replace an address the user typed.
        String ip = extractTokenValue(line, "ip");
        if (!isUsableIpv4(ip)) {
            return;
        }
        if (wifiLogIpInput != null) {
            String current = wifiLogIpInput.getText().toString().trim();
            if (current.isEmpty() || line.toLowerCase(Locale.US).contains("wifi")) {
                wifiLogIpInput.setText(ip);
                saveLastWifiLogIp(ip);
                setWifiLogStatus("Wi-Fi log: IP ESP32 " + ip + ":" + WIFI_LOG_PORT);
            }
            boolean wifiConnected = line.startsWith("DC:WIFI ")
                    && (upperLine.contains("STATUS=CONNECTED") || upperLine.startsWith("DC:WIFI CONNECTED"));
            if (autoConnectWifiLogAfterStatus && wifiConnected && !wifiLogRunning) {
                autoConnectWifiLogAfterStatus = false;
                wifiReconnectRequested = false;
                mainHandler.postDelayed(this::connectWifiLog, 250);
            }
        }
    }

    private void saveLastWifiLogIp(String ip) {
        if (appPrefs == null || !isUsableIpv4(ip)) {
            return;
        }
        appPrefs.edit().putString(PREF_LAST_WIFI_LOG_IP, ip).apply();
    }

    /**
     * Splits on whitespace and commas and matches keys case-insensitively with '=' or ':' as
     * separator; trailing dots and semicolons are stripped. In "DC:OTA_STATUS fw=1.2.3. build=45;"
     * key "fw" gives "1.2.3" and key "build" gives "45", and an empty value counts as absent.
     */
    private String extractTokenValue(String line, String key) {
        if (line == null || key == null) {
            return "";
        }
        String[] tokens = line.split("[\\s,]+");
        for (String token : tokens) {
            int separator = token.indexOf('=');
            if (separator < 0) {
                separator = token.indexOf(':');
            }
            if (separator <= 0 || separator >= token.length() - 1) {
                continue;
            }
            String tokenKey = token.substring(0, separator);
            if (key.equalsIgnoreCase(tokenKey)) {
                String value = token.substring(separator + 1).trim();
                while (value.endsWith(".") || value.endsWith(";")) {
                    value = value.substring(0, value.length() - 1);
                }
                return value;
            }
        }
        return "";
    }

    /**
     * Accepts exactly four dot-separated integers in 0..255 and rejects the all-zero address.
     * Three parts, an empty part or a part of 256 all fail.
     */
    private boolean isUsableIpv4(String value) {
        if (value == null || value.isEmpty() || "0.0.0.0".equals(value)) {
            return false;
        }
        String[] parts = value.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            int octet;
            try {
                octet = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return false;
            }
            if (octet < 0 || octet > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles three formats in turn: a header line starting "ms," or "time,", which is stored and
     * yields no data; a comma line once a header exists, mapped column by column; and
     * space-separated key=value or key:value tokens, with an optional "HB " prefix. After header
     * "ms,Ppos,Apos", line "1200,3.5,4.1" sets Ppos to 3.5 and Apos to 4.1.
     */
    private boolean parseTelemetryLine(String line, Telemetry target) {
        if (line.startsWith("ms,") || line.startsWith("time,")) {
            serialCsvHeader = splitCsv(line);
            return false;
        }

        if (serialCsvHeader != null && line.indexOf(',') > 0) {
            String[] values = splitCsv(line);
            // Extra columns on either side are ignored, so a short data line fills only its
            // leading columns.
            int count = Math.min(serialCsvHeader.length, values.length);
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < count; i++) {
                map.put(serialCsvHeader[i].trim(), values[i].trim());
            }
            return applyTelemetryMap(map, target);
        }

        Map<String, String> map = new HashMap<>();
        String cleaned = line.startsWith("HB ") ? line.substring(3) : line;
        String[] tokens = cleaned.split("\\s+");
        for (String token : tokens) {
            int separator = token.indexOf('=');
            if (separator < 0) {
                separator = token.indexOf(':');
            }
            if (separator > 0 && separator < token.length() - 1) {
                map.put(token.substring(0, separator), token.substring(separator + 1));
            }
        }
        return applyTelemetryMap(map, target);
    }

    /**
     * Map keys are case-sensitive, so alternate spellings are listed separately; when two aliases
     * appear in one line the later read wins, so Pout overrides Ppwm and AX overrides accLongG.
     */
    private boolean applyTelemetryMap(Map<String, String> map, Telemetry target) {
        boolean parsed = false;
        parsed |= readValue(map, "Ppos", target, TelemetryField.P_POS);
        parsed |= readValue(map, "Apos", target, TelemetryField.A_POS);
        parsed |= readValue(map, "Pmov", target, TelemetryField.P_MOV);
        parsed |= readValue(map, "Amov", target, TelemetryField.A_MOV);
        parsed |= readValue(map, "Ppwm", target, TelemetryField.P_PWM);
        parsed |= readValue(map, "Apwm", target, TelemetryField.A_PWM);
        parsed |= readValue(map, "Pout", target, TelemetryField.P_PWM);
        parsed |= readValue(map, "Aout", target, TelemetryField.A_PWM);
        parsed |= readValue(map, "imu", target, TelemetryField.IMU);
        parsed |= readValue(map, "IMU", target, TelemetryField.IMU);
        parsed |= readValue(map, "brk", target, TelemetryField.BRK);
        parsed |= readValue(map, "BRK", target, TelemetryField.BRK);
        parsed |= readValue(map, "accLongG", target, TelemetryField.ACC);
        parsed |= readValue(map, "AX", target, TelemetryField.ACC);
        return parsed;
    }

    private enum TelemetryField {
        P_POS,
        A_POS,
        P_MOV,
        A_MOV,
        P_PWM,
        A_PWM,
        IMU,
        BRK,
        ACC
    }

    /**
     * Strips every '%' and 'g' before parsing, so "45%" becomes 45 and "0.12g" becomes 0.12. An
     * unparsable value leaves the previous one in place and returns false.
     */
    private boolean readValue(Map<String, String> map, String key, Telemetry target, TelemetryField field) {
        String value = map.get(key);
        if (value == null) {
            return false;
        }
        try {
            double parsed = Double.parseDouble(value.replace("%", "").replace("g", ""));
            switch (field) {
                case P_POS:
                    target.pPos = parsed;
                    break;
                case A_POS:
                    target.aPos = parsed;
                    break;
                case P_MOV:
                    target.pMov = parsed;
                    break;
                case A_MOV:
                    target.aMov = parsed;
                    break;
                case P_PWM:
                    target.pPwm = parsed;
                    break;
                case A_PWM:
                    target.aPwm = parsed;
                    break;
                case IMU:
                    target.imu = parsed;
                    break;
                case BRK:
                    target.brk = parsed;
                    break;
                case ACC:
                    target.acc = parsed;
                    break;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Positions use two decimals, percentage channels none, and acceleration a signed
     * three-decimal value.
     */
    private void updateTelemetryUi() {
        pPosRow.setValue(telemetry.pPos, "%.2f");
        aPosRow.setValue(telemetry.aPos, "%.2f");
        pMovRow.setValue(telemetry.pMov, "%.0f");
        aMovRow.setValue(telemetry.aMov, "%.0f");
        pPwmRow.setValue(telemetry.pPwm, "%.0f");
        aPwmRow.setValue(telemetry.aPwm, "%.0f");
        imuRow.setValue(telemetry.imu, "%.0f");
        brkRow.setValue(telemetry.brk, "%.0f");
        accRow.setValue(telemetry.acc, "%+.3f");
    }

    /**
     * Discards any earlier unsaved log; the header column order must match the order appendCsvRow
     * writes.
     */
    private void startLog() {
        csvLog.setLength(0);
        csvLog.append("phone_ms,event,Ppos,Apos,Pmov,Amov,Ppwm,Apwm,imu,brk,accLongG,raw\n");
        logging = true;
        lineCount = 0;
        sampleText.setText("Campioni: 0" + buildStateSuffix());
        setStatus("Log avviato");
        updateButtons();
    }

    /**
     * The guided test is stopped before the stop marker, so its GUIDED_STOP row is written first
     * and both rows land while logging is still on.
     */
    private void stopLog() {
        stopGuidedTest(false);
        appendEventMarker("LOG_STOP", "Log fermato");
        logging = false;
        currentEvent = "IDLE";
        updateEventText();
        setStatus("Log fermato");
        updateButtons();
    }

    /**
     * Starts logging if needed so the markers are recorded. The first tick is posted, not run
     * inline, and it fires the 0 ms step at once, so GUIDED_ARMED is shown only until then.
     */
    private void startGuidedTest() {
        if (!hasDataConnection()) {
            Toast.makeText(this, "Connetti prima ESP32", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!logging) {
            startLog();
        }
        guidedRunning = true;
        guidedCompletionScheduled = false;
        guidedStartMs = System.currentTimeMillis();
        guidedStepIndex = 0;
        currentEvent = "GUIDED_ARMED";
        appendEventMarker("GUIDED_START", "Test guidato avviato");
        updateEventText();
        setStatus("Test guidato avviato");
        speak("Test guidato avviato.");
        guidedHandler.post(guidedTick);
        updateButtons();
    }

    /**
     * Does nothing when no test runs; otherwise cancels pending ticks and writes a stop marker.
     * The completion runnable is not removed here, but it checks guidedRunning and returns.
     */
    private void stopGuidedTest(boolean speakStop) {
        if (!guidedRunning) {
            return;
        }
        guidedRunning = false;
        guidedCompletionScheduled = false;
        guidedHandler.removeCallbacks(guidedTick);
        appendEventMarker("GUIDED_STOP", "Test guidato interrotto");
        currentEvent = "IDLE";
        updateEventText();
        if (speakStop) {
            speak("Test guidato interrotto.");
            setStatus("Test guidato interrotto");
        }
        updateButtons();
    }

    /**
     * Applies one step: the event tag for later rows, a CSV marker with the spoken text, the
     * on-screen event and status, and speech.
     */
    private void fireGuidedStep(TestStep step) {
        currentEvent = step.event;
        String speech = guidedSpeechFor(step);
        appendEventMarker(step.event, speech);
        updateEventText();
        setStatus(step.event);
        speak(speech);
    }

    /**
     * Adds a spoken countdown except for session start, session end and release steps; "Rilascia."
     * is spoken as is, while a braking instruction gets the countdown appended.
     */
    private String guidedSpeechFor(TestStep step) {
        if (!shouldCountdown(step)) {
            return step.speech;
        }
        return step.speech + " Tre. Due. Uno. Via.";
    }

    private boolean shouldCountdown(TestStep step) {
        return !"SESSION_START".equals(step.event)
                && !"SESSION_END".equals(step.event)
                && !"BRAKE_RELEASE".equals(step.event);
    }

    /**
     * Five seconds after SESSION_END the test is closed and logging stops directly, without a
     * LOG_STOP marker; GUIDED_COMPLETE is written before logging is switched off so it is
     * recorded.
     */
    private void scheduleGuidedCompletion() {
        if (guidedCompletionScheduled) {
            return;
        }
        guidedCompletionScheduled = true;
        guidedHandler.postDelayed(() -> {
            if (!guidedRunning) {
                return;
            }
            appendEventMarker("GUIDED_COMPLETE", "Test guidato completato");
            guidedRunning = false;
            guidedCompletionScheduled = false;
            logging = false;
            currentEvent = "IDLE";
            updateEventText();
            sampleText.setText("Campioni: " + lineCount);
            setStatus("Test guidato completato. CSV pronto da salvare.");
            speak("Log fermato.");
            updateButtons();
        }, 5000);
    }

    /**
     * Markers are written only into an active log, tagged with a fixed event name.
     */
    private void addManualMarker() {
        if (!logging) {
            Toast.makeText(this, "Avvia prima il log", Toast.LENGTH_SHORT).show();
            return;
        }
        appendEventMarker("MANUAL_MARKER", "Marker manuale");
        setStatus("Marker inserito");
        speak("Marker.");
        updateButtons();
    }

    /**
     * Opens the system create-document picker with a timestamped file name; the file is written in
     * onActivityResult once the user picks a location.
     */
    private void saveCsv() {
        if (csvLog.length() == 0) {
            Toast.makeText(this, "Nessun log da salvare", Toast.LENGTH_SHORT).show();
            return;
        }

        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, "norvavik_" + stamp + ".csv");
        startActivityForResult(intent, SAVE_CSV_REQUEST);
    }

    /**
     * Writes the whole buffer as UTF-8 in one call on the main thread; a null stream is turned
     * into an IOException so both failure paths show the same status message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SAVE_CSV_REQUEST || resultCode != RESULT_OK || data == null) {
            return;
        }

        Uri uri = data.getData();
        if (uri == null) {
            return;
        }

        try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
            if (outputStream == null) {
                throw new IOException("Output stream nullo");
            }
            outputStream.write(csvLog.toString().getBytes(StandardCharsets.UTF_8));
            setStatus("CSV salvato");
        } catch (IOException e) {
            setStatus("Errore salvataggio: " + e.getMessage());
        }
    }

    /**
     * BLE results retry the scan when granted. Wi-Fi results resume the action saved in
     * pendingWifiAction, which is cleared first so a later unrelated grant cannot rerun it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BLE_PERMISSION_REQUEST) {
            if (hasBlePermissions()) {
                startBleScan();
            } else {
                setBleStatus("BLE: permessi non concessi");
                updateButtons();
            }
            return;
        }
        if (requestCode != WIFI_PERMISSION_REQUEST) {
            return;
        }
        boolean granted = hasWifiPermissions();
        if (!granted) {
            setStatus("Permessi Wi-Fi non concessi");
            pendingWifiAction = "";
            return;
        }
        String action = pendingWifiAction;
        pendingWifiAction = "";
        if ("current".equals(action)) {
            fillCurrentWifiSsid();
        } else if ("scan".equals(action)) {
            scanWifiNetworks();
        } else if ("hotspot".equals(action)) {
            toggleAppHotspot();
        }
    }

    private void appendCsvLine(String rawLine) {
        appendCsvRow(currentEvent, rawLine);
    }

    /**
     * Marker rows use the event name as the event column and "EVENT: " plus the note as the raw
     * column.
     */
    private void appendEventMarker(String event, String note) {
        if (!logging) {
            return;
        }
        appendCsvRow(event, "EVENT: " + note);
    }

    /**
     * One row: phone time in ms, quoted event, nine numeric channels from the current telemetry,
     * then the quoted raw line; the order matches the header written by startLog.
     */
    private void appendCsvRow(String event, String rawLine) {
        csvLog.append(System.currentTimeMillis()).append(',');
        appendCsvEscaped(event);
        csvLog.append(',');
        csvLog.append(formatCsvNumber(telemetry.pPos)).append(',');
        csvLog.append(formatCsvNumber(telemetry.aPos)).append(',');
        csvLog.append(formatCsvNumber(telemetry.pMov)).append(',');
        csvLog.append(formatCsvNumber(telemetry.aMov)).append(',');
        csvLog.append(formatCsvNumber(telemetry.pPwm)).append(',');
        csvLog.append(formatCsvNumber(telemetry.aPwm)).append(',');
        csvLog.append(formatCsvNumber(telemetry.imu)).append(',');
        csvLog.append(formatCsvNumber(telemetry.brk)).append(',');
        csvLog.append(formatCsvNumber(telemetry.acc)).append(',');
        appendCsvEscaped(rawLine);
        csvLog.append('\n');
    }

    /**
     * Wraps the value in quotes and doubles inner quotes, so a value containing a quote is written
     * with that quote doubled inside the quotes; a null value leaves the field empty.
     */
    private void appendCsvEscaped(String value) {
        if (value == null) {
            return;
        }
        csvLog.append('"').append(value.replace("\"", "\"\"")).append('"');
    }

    /**
     * Fixed US locale keeps a dot decimal separator so numbers never clash with the comma
     * delimiter; NaN becomes an empty cell.
     */
    private String formatCsvNumber(double value) {
        if (Double.isNaN(value)) {
            return "";
        }
        return String.format(Locale.US, "%.4f", value);
    }

    /**
     * The -1 limit keeps trailing empty fields, so "1,2," yields three values rather than two.
     */
    private String[] splitCsv(String line) {
        return line.split(",", -1);
    }

    /**
     * Android 13 and later also need the nearby Wi-Fi devices permission alongside fine location.
     */
    private boolean hasWifiPermissions() {
        boolean fineLocation = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean nearbyWifi = checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED;
            return fineLocation && nearbyWifi;
        }
        return fineLocation;
    }

    private void requestWifiPermissions(String action) {
        pendingWifiAction = action;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.NEARBY_WIFI_DEVICES
            }, WIFI_PERMISSION_REQUEST);
        } else {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, WIFI_PERMISSION_REQUEST);
        }
    }

    /**
     * Reads the SSID of the network the phone is on, strips its quotes, then restores any password
     * saved for it.
     */
    private void fillCurrentWifiSsid() {
        if (!hasWifiPermissions()) {
            requestWifiPermissions("current");
            return;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager == null) {
            setStatus("Wi-Fi manager non disponibile");
            return;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? "" : cleanWifiSsid(info.getSSID());
        if (ssid.isEmpty()) {
            setStatus("SSID rete attuale non disponibile");
            return;
        }
        wifiSsidInput.setText(ssid);
        boolean restored = fillSavedWifiPassword(ssid);
        setStatus(restored ? "SSID selezionato: " + ssid + " (password salvata)" : "SSID selezionato: " + ssid);
    }

    /**
     * startScan only requests a new scan; the list read right after may hold results from an
     * earlier scan. Results are sorted strongest first, so de-duplication by SSID keeps the
     * strongest entry: of -40 dBm and -70 dBm for the same name, -40 is listed.
     */
    private void scanWifiNetworks() {
        if (!hasWifiPermissions()) {
            requestWifiPermissions("scan");
            return;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager == null) {
            setStatus("Wi-Fi manager non disponibile");
            return;
        }
        try {
            wifiManager.startScan();
        } catch (SecurityException ignored) {
            setStatus("Permesso scansione Wi-Fi negato");
            return;
        }
        List<android.net.wifi.ScanResult> scanResults;
        try {
            scanResults = wifiManager.getScanResults();
        } catch (SecurityException ignored) {
            setStatus("Permesso lista Wi-Fi negato");
            return;
        }
        LinkedHashMap<String, android.net.wifi.ScanResult> unique = new LinkedHashMap<>();
        List<android.net.wifi.ScanResult> sorted = new ArrayList<>(scanResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sorted.sort(Comparator.comparingInt((android.net.wifi.ScanResult item) -> item.level).reversed());
        }
        for (android.net.wifi.ScanResult result : sorted) {
            String ssid = cleanWifiSsid(result.SSID);
            if (!ssid.isEmpty() && !unique.containsKey(ssid)) {
                unique.put(ssid, result);
            }
        }
        if (unique.isEmpty()) {
            setStatus("Nessuna rete trovata. Verifica Wi-Fi e posizione attivi.");
            return;
        }
        List<String> labels = new ArrayList<>();
        List<String> ssids = new ArrayList<>();
        for (Map.Entry<String, android.net.wifi.ScanResult> entry : unique.entrySet()) {
            ssids.add(entry.getKey());
            labels.add(entry.getKey() + "  (" + entry.getValue().level + " dBm)");
        }
        new AlertDialog.Builder(this)
                .setTitle("Seleziona rete Wi-Fi")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    String selectedSsid = ssids.get(which);
                    wifiSsidInput.setText(selectedSsid);
                    boolean restored = fillSavedWifiPassword(selectedSsid);
                    setStatus(restored ? "SSID selezionato: " + selectedSsid + " (password salvata)" : "SSID selezionato: " + selectedSsid);
                })
                .setNegativeButton("Annulla", null)
                .show();
    }

    /**
     * Strips surrounding quotes and maps the system's unknown-SSID marker to empty; it is also
     * used for the pre-shared key, which can come quoted the same way.
     */
    private String cleanWifiSsid(String raw) {
        if (raw == null) {
            return "";
        }
        String ssid = raw.trim();
        if ("<unknown ssid>".equalsIgnoreCase(ssid)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Tries the tethering settings screen by action string and falls back to the wireless settings
     * screen when no activity handles it.
     */
    private void openTetheringSettings() {
        Intent intent = new Intent("android.settings.TETHER_SETTINGS");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * A running hotspot is stopped; otherwise a local-only hotspot is requested (Android 8 and
     * later). The button is disabled until a callback arrives, after which updateButtons enables
     * it again.
     */
    private void toggleAppHotspot() {
        if (localHotspotReservation != null) {
            stopAppHotspot(true);
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setStatus("Hotspot automatico non supportato. Apro impostazioni.");
            openTetheringSettings();
            return;
        }

        if (!hasWifiPermissions()) {
            requestWifiPermissions("hotspot");
            return;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiManager == null) {
            setStatus("Wi-Fi manager non disponibile");
            return;
        }

        setStatus("Avvio hotspot locale app...");
        hotspotButton.setEnabled(false);
        try {
            wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                    runOnUiThread(() -> handleAppHotspotStarted(reservation));
                }

                @Override
                public void onStopped() {
                    runOnUiThread(() -> {
                        localHotspotReservation = null;
                        setStatus("Hotspot locale fermato");
                        updateButtons();
                    });
                }

                @Override
                public void onFailed(int reason) {
                    runOnUiThread(() -> {
                        localHotspotReservation = null;
                        setStatus("Hotspot automatico non avviato (" + reason + ")");
                        updateButtons();
                        openTetheringSettings();
                    });
                }
            }, mainHandler);
        } catch (SecurityException ignored) {
            hotspotButton.setEnabled(true);
            setStatus("Permesso hotspot negato");
        }
    }

    /**
     * Stores the reservation, fills and saves the hotspot credentials, and sends them to the
     * board; the auto-connect flags are armed so the board's following Wi-Fi status lines lead to
     * the automatic TCP connection.
     */
    private void handleAppHotspotStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
        localHotspotReservation = reservation;
        HotspotCredentials credentials = extractLocalHotspotCredentials(reservation);
        if (credentials.ssid.isEmpty()) {
            setStatus("Hotspot avviato, SSID non letto");
            updateButtons();
            return;
        }
        wifiSsidInput.setText(credentials.ssid);
        wifiPasswordInput.setText(credentials.password);
        saveWifiPassword(credentials.ssid, credentials.password);
        setStatus("Hotspot app attivo: " + credentials.ssid);
        updateButtons();

        autoConnectWifiLogAfterStatus = true;
        wifiReconnectRequested = true;
        sendSerialCommand("WIFI_SET|" + sanitizeCommandPart(credentials.ssid) + "|" + sanitizeCommandPart(credentials.password), "HOTSPOT_WIFI");
    }

    /**
     * Android 11 and later read the soft AP configuration; if that yields no SSID, the older Wi-Fi
     * configuration is read instead.
     */
    private HotspotCredentials extractLocalHotspotCredentials(WifiManager.LocalOnlyHotspotReservation reservation) {
        String ssid = "";
        String password = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SoftApConfiguration softApConfiguration = reservation.getSoftApConfiguration();
            if (softApConfiguration != null) {
                ssid = safeString(softApConfiguration.getSsid());
                password = safeString(softApConfiguration.getPassphrase());
            }
        }
        if (ssid.isEmpty()) {
            WifiConfiguration wifiConfiguration = reservation.getWifiConfiguration();
            if (wifiConfiguration != null) {
                ssid = cleanWifiSsid(wifiConfiguration.SSID);
                password = cleanWifiSsid(wifiConfiguration.preSharedKey);
            }
        }
        return new HotspotCredentials(ssid, password);
    }

    private static final class HotspotCredentials {
        final String ssid;
        final String password;

        HotspotCredentials(String ssid, String password) {
            this.ssid = ssid == null ? "" : ssid;
            this.password = password == null ? "" : password;
        }
    }

    private String safeString(String value) {
        return value == null ? "" : value.trim();
    }
    /**
     * Closing the reservation ends the hotspot; runtime errors from close are ignored and the
     * field is cleared either way.
     */
    private void stopAppHotspot(boolean showStatus) {
        if (localHotspotReservation == null) {
            return;
        }
        try {
            localHotspotReservation.close();
        } catch (RuntimeException ignored) {
        }
        localHotspotReservation = null;
        if (showStatus) {
            setStatus("Hotspot locale fermato");
        }
        updateButtons();
    }

    /**
     * Pipes are removed because '|' separates command fields. A blank password is replaced by the
     * one saved for this SSID, if any, and a typed one is saved for later.
     */
    private void sendWifiToEsp32() {
        String ssid = sanitizeCommandPart(wifiSsidInput.getText().toString().trim());
        String password = sanitizeCommandPart(wifiPasswordInput.getText().toString());
        if (ssid.isEmpty()) {
            Toast.makeText(this, "Inserisci SSID Wi-Fi", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.isEmpty()) {
            String savedPassword = getSavedWifiPassword(ssid);
            if (!savedPassword.isEmpty()) {
                password = savedPassword;
                wifiPasswordInput.setText(savedPassword);
            }
        } else {
            saveWifiPassword(ssid, password);
        }
        sendSerialCommand("WIFI_SET|" + ssid + "|" + password, "WIFI_SET");
    }

    /**
     * Always overwrites the password field, clearing it when nothing is saved, so a password from
     * another network is not left in place.
     */
    private boolean fillSavedWifiPassword(String ssid) {
        String password = getSavedWifiPassword(ssid);
        if (password.isEmpty()) {
            wifiPasswordInput.setText("");
            return false;
        }
        wifiPasswordInput.setText(password);
        return true;
    }

    /**
     * Passwords are stored in the app's preferences under a prefix plus the SSID, one entry per
     * network.
     */
    private String getSavedWifiPassword(String ssid) {
        if (appPrefs == null || ssid == null || ssid.isEmpty()) {
            return "";
        }
        return appPrefs.getString(WIFI_PASSWORD_PREFIX + ssid, "");
    }

    /**
     * Empty passwords are never stored, so an open-network entry does not replace a saved one.
     */
    private void saveWifiPassword(String ssid, String password) {
        if (appPrefs == null || ssid == null || ssid.isEmpty() || password == null || password.isEmpty()) {
            return;
        }
        appPrefs.edit().putString(WIFI_PASSWORD_PREFIX + ssid, password).apply();
    }

    private void sendOtaUrlToEsp32() {
        String url = otaUrlInput.getText().toString().trim();
        if (url.isEmpty()) {
            Toast.makeText(this, "Inserisci URL manifest", Toast.LENGTH_SHORT).show();
            return;
        }
        sendSerialCommand("OTA_URL|" + url, "OTA_URL");
    }

    /**
     * The local flag flips first and the command sends the new value; the board's next status line
     * can overwrite it.
     */
    private void sendOtaAutoCheckToggle() {
        otaAutoCheckEnabled = !otaAutoCheckEnabled;
        updateOtaInfoText();
        sendSerialCommand("OTA_AUTO_CHECK|" + (otaAutoCheckEnabled ? "1" : "0"), "OTA_AUTO_CHECK");
        updateButtons();
    }

    /**
     * Auto-install forces auto-check to the same value; the install command follows 250 ms after
     * the check command.
     */
    private void sendOtaAutoInstallToggle() {
        otaAutoInstallEnabled = !otaAutoInstallEnabled;
        otaAutoCheckEnabled = otaAutoInstallEnabled;
        updateOtaInfoText();
        sendSerialCommand("OTA_AUTO_CHECK|" + (otaAutoCheckEnabled ? "1" : "0"), "OTA_AUTO_CHECK");
        mainHandler.postDelayed(() -> sendSerialCommand("OTA_AUTO_INSTALL|" + (otaAutoInstallEnabled ? "1" : "0"), "OTA_AUTO_INSTALL"), 250);
        updateButtons();
    }

    /**
     * Sends PARAM_LIST and sets two checks. At 1200 ms, if no list began and nothing loaded, each
     * of the 39 keys is requested separately. At 5500 ms, if that fallback never started and keys
     * are still missing, finishParamLoad retries them.
     */
    private void loadParamsFromEsp32() {
        if (!hasCommandConnection()) {
            Toast.makeText(this, "Connetti prima ESP32 via BLE o USB", Toast.LENGTH_SHORT).show();
            return;
        }
        int loadToken = ++paramsLoadGeneration;
        paramsListResponseStarted = false;
        paramsMissingRetryStarted = false;
        paramsFallbackStarted = false;
        markAllParamsUnloaded();
        setParamsStatus("Parametri: richiesta lista...");
        renderParamsPage();
        sendSerialCommand("PARAM_LIST", "PARAM_LIST");

        // If the list response never starts, fall back to requesting each parameter on its own.
        mainHandler.postDelayed(() -> {
            if (loadToken != paramsLoadGeneration || paramsListResponseStarted || hasLoadedParams()) {
                return;
            }
            paramsFallbackStarted = true;
            requestParamsOneByOne(getAllParamKeys(), loadToken, "Parametri: richiesta ");
        }, PARAM_LIST_FALLBACK_MS);

        mainHandler.postDelayed(() -> {
            if (loadToken != paramsLoadGeneration || paramsFallbackStarted) {
                return;
            }
            ArrayList<String> missing = getMissingParamKeys();
            if (!missing.isEmpty()) {
                finishParamLoad(true);
            }
        }, PARAM_LIST_TIMEOUT_MS);

        updateButtons();
    }

    private ArrayList<String> getAllParamKeys() {
        ArrayList<String> keys = new ArrayList<>();
        for (String key : PARAM_KEYS) {
            keys.add(key);
        }
        return keys;
    }

    private ArrayList<String> getMissingParamKeys() {
        ArrayList<String> missing = new ArrayList<>();
        for (String key : PARAM_KEYS) {
            AppParam param = appParams.get(key);
            if (param == null || !param.loaded) {
                missing.add(key);
            }
        }
        return missing;
    }

    /**
     * Requests are spaced 180 ms apart and the load is finished after the last one plus 1200 ms:
     * 39 keys send from 0 to 6840 ms and finish at 39 × 180 + 1200 = 8220 ms. Every runnable
     * checks the load token and stops once a newer load starts.
     */
    private void requestParamsOneByOne(List<String> keys, int loadToken, String statusPrefix) {
        if (keys == null || keys.isEmpty()) {
            finishParamLoad(false);
            return;
        }
        for (int i = 0; i < keys.size(); i++) {
            int index = i;
            mainHandler.postDelayed(() -> {
                if (loadToken != paramsLoadGeneration || !hasCommandConnection()) {
                    return;
                }
                setParamsStatus(statusPrefix + (index + 1) + "/" + keys.size());
                sendSerialCommand("PARAM_GET|" + keys.get(index), "PARAM_GET");
            }, index * PARAM_GET_INTERVAL_MS);
        }
        mainHandler.postDelayed(() -> {
            if (loadToken == paramsLoadGeneration) {
                finishParamLoad(true);
            }
        }, (keys.size() * PARAM_GET_INTERVAL_MS) + PARAM_LOAD_FINISH_EXTRA_MS);
    }

    /**
     * A missing key list triggers one per-key retry per load; after that, or when retry is not
     * allowed, the loaded count is reported with at most four missing names.
     */
    private void finishParamLoad(boolean allowMissingRetry) {
        ArrayList<String> missing = getMissingParamKeys();
        if (!missing.isEmpty() && allowMissingRetry && !paramsMissingRetryStarted) {
            paramsMissingRetryStarted = true;
            setParamsStatus("Parametri: retry mancanti " + missing.size());
            requestParamsOneByOne(missing, paramsLoadGeneration, "Parametri mancanti: ");
            return;
        }

        int loadedCount = loadedParamCount();
        if (missing.isEmpty()) {
            setParamsStatus("Parametri caricati: " + loadedCount + "/" + PARAM_KEYS.length);
        } else {
            setParamsStatus("Parametri caricati: " + loadedCount + "/" + PARAM_KEYS.length + " - mancanti: " + joinParamKeys(missing));
        }
        renderParamsPage();
        updateButtons();
    }

    /**
     * Shows at most four keys and then "...", so six missing keys give the first four followed by
     * "...".
     */
    private String joinParamKeys(List<String> keys) {
        StringBuilder builder = new StringBuilder();
        int limit = Math.min(keys.size(), 4);
        for (int i = 0; i < limit; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(keys.get(i));
        }
        if (keys.size() > limit) {
            builder.append("...");
        }
        return builder.toString();
    }

    /**
     * Seeds every catalog key with its default value, marked unloaded, so the list can be shown
     * before the board answers.
     */
    private void initializeAppParamCatalog() {
        appParams.clear();
        for (ParamDefinition definition : PARAM_CATALOG) {
            appParams.put(definition.key, AppParam.fromDefinition(definition));
        }
    }

    private void markAllParamsUnloaded() {
        for (AppParam param : appParams.values()) {
            param.loaded = false;
        }
    }

    private boolean hasLoadedParams() {
        for (AppParam param : appParams.values()) {
            if (param.loaded) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts only catalog keys, so extra parameters the board reports do not inflate the loaded
     * count against the catalog length.
     */
    private int loadedParamCount() {
        int count = 0;
        for (String key : PARAM_KEYS) {
            AppParam param = appParams.get(key);
            if (param != null && param.loaded) {
                count++;
            }
        }
        return count;
    }

    /**
     * Unknown keys are stored as received and marked loaded even without a value; known keys are
     * updated in place so their catalog label, group and description stay.
     */
    private void mergeAppParam(AppParam remote) {
        AppParam local = appParams.get(remote.key);
        if (local == null) {
            appParams.put(remote.key, remote);
            remote.loaded = true;
        } else {
            local.applyRemote(remote);
        }
    }

    /**
     * Rebuilds the whole list on each call. A group title is added whenever the group changes
     * while walking the catalog, so each group's entries must stay contiguous; keys without a
     * catalog entry follow under a final extra-parameters heading.
     */
    private void renderParamsPage() {
        if (paramsListContainer == null) {
            return;
        }
        paramsListContainer.removeAllViews();
        String currentGroup = "";
        for (ParamDefinition definition : PARAM_CATALOG) {
            AppParam param = appParams.get(definition.key);
            if (param == null) {
                continue;
            }
            if (!definition.group.equals(currentGroup)) {
                currentGroup = definition.group;
                addParamGroupTitle(currentGroup);
            }
            addParamRow(param);
        }

        boolean hasExtra = false;
        for (AppParam param : appParams.values()) {
            if (findParamDefinition(param.key) != null) {
                continue;
            }
            if (!hasExtra) {
                hasExtra = true;
                addParamGroupTitle("Altri parametri");
            }
            addParamRow(param);
        }
    }

    private void addParamGroupTitle(String title) {
        TextView groupTitle = makeSectionTitle(title);
        groupTitle.setTextSize(15);
        LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        groupParams.setMargins(0, dp(10), 0, dp(5));
        paramsListContainer.addView(groupTitle, groupParams);
    }

    private void addParamRow(AppParam param) {
        View row = param.boolValue ? makeBoolParamRow(param) : makeSliderParamRow(param);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rowParams.setMargins(0, 0, 0, dp(6));
        paramsListContainer.addView(row, rowParams);
    }

    private static ParamDefinition findParamDefinition(String key) {
        if (key == null) {
            return null;
        }
        for (ParamDefinition definition : PARAM_CATALOG) {
            if (key.equalsIgnoreCase(definition.key)) {
                return definition;
            }
        }
        return null;
    }

    /**
     * The seek bar's progress counts steps from the minimum. The value text changes while
     * dragging, but PARAM_SET is sent only when the thumb is released; the value text also opens
     * the numeric edit dialog when tapped.
     */
    private View makeSliderParamRow(AppParam param) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(10), dp(8), dp(10), dp(8));
        card.setBackground(makeRoundedBackground(COLOR_PANEL, COLOR_BORDER, 6));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView label = new TextView(this);
        label.setText(param.displayName());
        label.setTextColor(COLOR_TEXT);
        label.setTextSize(12);
        label.setTypeface(Typeface.DEFAULT_BOLD);

        TextView value = new TextView(this);
        value.setText(param.displayValue());
        value.setTextColor(COLOR_OK);
        value.setTextSize(12);
        value.setGravity(Gravity.END);
        value.setPadding(dp(10), 0, 0, 0);
        value.setOnClickListener(v -> showParamEditDialog(param));

        header.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        header.addView(value, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.46f));
        header.addView(makeParamGuideButton(param), new LinearLayout.LayoutParams(dp(34), dp(34)));
        card.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(param.seekMax());
        seekBar.setProgress(param.progressFromValue(param.value));
        seekBar.setProgressTintList(ColorStateList.valueOf(COLOR_ACCENT));
        seekBar.setThumbTintList(ColorStateList.valueOf(COLOR_TEXT));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(COLOR_PANEL_3));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                param.value = param.valueFromProgress(progress);
                value.setText(param.displayValue());
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                param.value = param.valueFromProgress(bar.getProgress());
                value.setText(param.displayValue());
                sendParamSet(param.key, formatParamCommandValue(param.value, param.step));
            }
        });
        card.addView(seekBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(36)));
        return card;
    }

    /**
     * The initial checked state is set before the listener is attached, so building the row does
     * not send a command; each later toggle sends "1" or "0" at once.
     */
    private View makeBoolParamRow(AppParam param) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(10), dp(8), dp(10), dp(8));
        card.setBackground(makeRoundedBackground(COLOR_PANEL, COLOR_BORDER, 6));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        CheckBox toggle = new CheckBox(this);
        toggle.setText(param.displayName());
        toggle.setTextSize(12);
        toggle.setTextColor(COLOR_TEXT);
        toggle.setTypeface(Typeface.DEFAULT_BOLD);
        toggle.setPadding(0, 0, 0, 0);
        toggle.setChecked(param.value >= 0.5);
        toggle.setButtonTintList(new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_checked}, new int[0]},
                new int[] {COLOR_ACCENT, COLOR_DIM}
        ));
        toggle.setOnCheckedChangeListener((button, checked) -> {
            param.value = checked ? 1.0 : 0.0;
            sendParamSet(param.key, checked ? "1" : "0");
        });
        header.addView(toggle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        header.addView(makeParamGuideButton(param), new LinearLayout.LayoutParams(dp(34), dp(34)));
        card.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView value = makeInfoText(param.loaded ? "Valore: " + param.displayValue() : "In attesa ESP32 - valore predefinito: " + param.displayValue());
        value.setPadding(0, dp(4), 0, 0);
        card.addView(value, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return card;
    }

    private Button makeParamGuideButton(AppParam param) {
        Button guide = makeButton("?");
        guide.setTextSize(14);
        guide.setPadding(0, 0, 0, 0);
        guide.setOnClickListener(v -> showParamGuideDialog(param));
        return guide;
    }

    /**
     * Shows the description, current value and either the ON/OFF choice or the range and step,
     * marking values that are still defaults.
     */
    private void showParamGuideDialog(AppParam param) {
        String range;
        if (param.boolValue) {
            range = "Valori: ON / OFF";
        } else {
            range = "Intervallo: " + formatParamNumber(param.min, param.step)
                    + " - " + formatParamNumber(param.max, param.step)
                    + "   Passo: " + formatParamNumber(param.step, param.step)
                    + (param.unit.isEmpty() || "bool".equals(param.unit) ? "" : " " + unitLabel(param.unit));
        }
        String value = param.loaded ? param.displayValue() : param.displayValue() + " (predefinito, non ancora letto dall'ESP32)";
        new AlertDialog.Builder(this)
                .setTitle(param.displayName())
                .setMessage(param.description + "\n\nValore attuale: " + value + "\n" + range)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Lists every parameter with its value and opens the edit dialog for the chosen one; with an
     * empty map it starts a load instead.
     */
    private void showParamListDialog() {
        if (appParams.isEmpty()) {
            Toast.makeText(this, "Carica prima i parametri", Toast.LENGTH_SHORT).show();
            loadParamsFromEsp32();
            return;
        }

        List<AppParam> params = new ArrayList<>(appParams.values());
        List<String> labels = new ArrayList<>();
        for (AppParam param : params) {
            labels.add(param.displayName() + " = " + param.displayValue());
        }
        new AlertDialog.Builder(this)
                .setTitle("Parametri")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> showParamEditDialog(params.get(which)))
                .setNegativeButton("Annulla", null)
                .show();
    }

    /**
     * Boolean parameters use an ON/OFF choice that sends at once. Numeric input accepts a comma as
     * decimal point, keeps the current value when it does not parse, and is clamped: with range
     * 0..100, "150" becomes 100.
     */
    private void showParamEditDialog(AppParam param) {
        if (param.boolValue) {
            String[] choices = new String[] {"ON", "OFF"};
            int checked = param.value >= 0.5 ? 0 : 1;
            new AlertDialog.Builder(this)
                    .setTitle(param.displayName())
                    .setSingleChoiceItems(choices, checked, (dialog, which) -> {
                        sendParamSet(param.key, which == 0 ? "1" : "0");
                        dialog.dismiss();
                    })
                    .setNegativeButton("Annulla", null)
                    .show();
            return;
        }

        LinearLayout editor = new LinearLayout(this);
        editor.setOrientation(LinearLayout.VERTICAL);
        editor.setPadding(dp(4), dp(4), dp(4), 0);

        TextView rangeText = new TextView(this);
        rangeText.setText("Min " + formatParamNumber(param.min, param.step) + "   Max " + formatParamNumber(param.max, param.step) + "   Step " + formatParamNumber(param.step, param.step) + (param.unit.isEmpty() || "bool".equals(param.unit) ? "" : " " + unitLabel(param.unit)));
        rangeText.setTextSize(12);
        rangeText.setTextColor(COLOR_MUTED);
        rangeText.setPadding(0, 0, 0, dp(8));
        editor.addView(rangeText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        EditText input = makeInput("Valore", false);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setText(formatParamNumber(param.value, param.step));
        input.setSelection(input.getText().length());
        editor.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));

        new AlertDialog.Builder(this)
                .setTitle(param.displayName())
                .setView(editor)
                .setPositiveButton("Salva", (dialog, which) -> {
                    double value = clampParamValue(param, parseDoubleSafe(input.getText().toString().trim(), param.value));
                    param.value = value;
                    renderParamsPage();
                    sendParamSet(param.key, formatParamCommandValue(value, param.step));
                })
                .setNegativeButton("Annulla", null)
                .show();
    }

    /**
     * Empty keys or values are dropped; pipes are removed from the value because they separate
     * command fields.
     */
    private void sendParamSet(String key, String value) {
        if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
            return;
        }
        sendSerialCommand("PARAM_SET|" + key + "|" + sanitizeCommandPart(value), "PARAM_SET");
    }

    private boolean hasCommandConnection() {
        return serialPort != null || isBleCommandReady();
    }

    /**
     * Accepts a comma decimal separator; any parse failure, including null text, returns the
     * fallback.
     */
    private double parseDoubleSafe(String text, double fallback) {
        try {
            return Double.parseDouble(text.replace(',', '.'));
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * A NaN bound is replaced by the value itself, so that side is not limited.
     */
    private double clampParamValue(AppParam param, double value) {
        double min = Double.isNaN(param.min) ? value : param.min;
        double max = Double.isNaN(param.max) ? value : param.max;
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Fractional steps send three decimals and whole steps a rounded integer: 0.05 with step 0.01
     * sends "0.050", 72.6 with step 1 sends "73".
     */
    private String formatParamCommandValue(double value, double step) {
        if (step > 0 && step < 1) {
            return String.format(Locale.US, "%.3f", value);
        }
        return String.format(Locale.US, "%.0f", value);
    }

    private String sanitizeCommandPart(String value) {
        return value.replace("|", "");
    }

    /**
     * Static description of one known parameter: where it is listed, its label, and the range and
     * step used by sliders and clamping.
     */
    private static final class ParamDefinition {
        final String key;
        final String group;
        final String label;
        final boolean boolValue;
        final double min;
        final double max;
        final double step;
        final String unit;
        final String description;

        ParamDefinition(String key, String group, String label, boolean boolValue, double min, double max, double step, String unit, String description) {
            this.key = key;
            this.group = group;
            this.label = label;
            this.boolValue = boolValue;
            this.min = min;
            this.max = max;
            this.step = step;
            this.unit = unit == null ? "" : unit;
            this.description = description == null ? "" : description;
        }
    }

    /**
     * Mutable state for one parameter, built from the catalog or from a board line; value and
     * loaded change as replies arrive and as the user edits.
     */
    private static final class AppParam {
        String key = "";
        String label = "";
        String group = "Altri parametri";
        String description = "Parametro ricevuto dall'ESP32.";
        boolean boolValue;
        boolean loaded;
        String unit = "";
        double value = Double.NaN;
        double min = Double.NaN;
        double max = Double.NaN;
        double step = 1.0;

        /**
         * Catalog entries start unloaded with a default value, so the page shows a plausible
         * setting before the board answers.
         */
        static AppParam fromDefinition(ParamDefinition definition) {
            AppParam param = new AppParam();
            param.key = definition.key;
            param.label = definition.label;
            param.group = definition.group;
            param.description = definition.description;
            param.boolValue = definition.boolValue;
            param.min = definition.min;
            param.max = definition.max;
            param.step = definition.step;
            param.unit = definition.unit;
            param.value = defaultParamValue(definition.key, definition.boolValue, definition.min);
            return param;
        }

        /**
         * Parses "DC:PARAM key=... value=... min=... max=... step=... unit=... type=...". For
         * known keys the catalog gives label, group, description and type, while any unit, bounds
         * or step on the line override the catalog's. The result counts as loaded only when value
         * parses, and a line with no key returns null.
         */
        static AppParam fromLine(String line) {
            AppParam param = new AppParam();
            param.key = tokenValue(line, "key");
            ParamDefinition definition = findParamDefinition(param.key);
            param.label = definition == null ? tokenValue(line, "label") : definition.label;
            param.group = definition == null ? "Altri parametri" : definition.group;
            param.description = definition == null ? "Parametro ricevuto dall'ESP32." : definition.description;
            param.unit = tokenValue(line, "unit");
            param.boolValue = definition == null ? "bool".equalsIgnoreCase(tokenValue(line, "type")) : definition.boolValue;
            param.value = parseDouble(tokenValue(line, "value"));
            param.min = parseDouble(tokenValue(line, "min"));
            param.max = parseDouble(tokenValue(line, "max"));
            double parsedStep = parseDouble(tokenValue(line, "step"));
            param.step = Double.isNaN(parsedStep) ? 1.0 : parsedStep;
            if (definition != null) {
                param.unit = param.unit.isEmpty() ? definition.unit : param.unit;
                param.min = Double.isNaN(param.min) ? definition.min : param.min;
                param.max = Double.isNaN(param.max) ? definition.max : param.max;
                param.step = Double.isNaN(parsedStep) ? definition.step : param.step;
            }
            param.loaded = !Double.isNaN(param.value);
            return param.key.isEmpty() ? null : param;
        }

        /**
         * Value and loaded are always taken from the reply, even when its value is NaN; bounds and
         * unit change only when the reply carries them, and step only when it is positive.
         */
        void applyRemote(AppParam remote) {
            value = remote.value;
            loaded = remote.loaded;
            if (!remote.unit.isEmpty()) {
                unit = remote.unit;
            }
            if (!Double.isNaN(remote.min)) {
                min = remote.min;
            }
            if (!Double.isNaN(remote.max)) {
                max = remote.max;
            }
            if (!Double.isNaN(remote.step) && remote.step > 0) {
                step = remote.step;
            }
        }

        String displayName() {
            String source = label.isEmpty() ? key : label;
            return source.replace('_', ' ');
        }

        /**
         * NaN shows "--" when loaded and a default marker otherwise. Fractional steps show two
         * decimals, and a pct unit becomes a percent sign: 0.05 cm with step 0.01 shows "0.05 cm",
         * 70 pct shows "70%".
         */
        String displayValue() {
            if (Double.isNaN(value)) {
                return loaded ? "--" : "predefinito";
            }
            if (boolValue) {
                return value >= 0.5 ? "ON" : "OFF";
            }
            String formatted = step > 0 && step < 1 ? String.format(Locale.US, "%.2f", value) : String.format(Locale.US, "%.0f", value);
            if ("pct".equals(unit)) {
                return formatted + "%";
            }
            if (unit == null || unit.isEmpty() || "bool".equals(unit)) {
                return formatted;
            }
            return formatted + " " + unit;
        }

        /**
         * Number of steps across the range, between 1 and 5000: range 100 with step 1 gives 100,
         * range 150 with step 0.1 gives 1500, and a missing or empty range gives 100.
         */
        int seekMax() {
            double stepValue = normalizedStep();
            double range = max - min;
            if (Double.isNaN(range) || range <= 0 || stepValue <= 0) {
                return 100;
            }
            return Math.max(1, Math.min((int) Math.round(range / stepValue), 5000));
        }

        /**
         * Inverse of valueFromProgress, clamped to 0..seekMax; a value of 1.0 with minimum -50 and
         * step 0.1 gives progress 510.
         */
        int progressFromValue(double currentValue) {
            double stepValue = normalizedStep();
            if (Double.isNaN(currentValue) || Double.isNaN(min) || stepValue <= 0) {
                return 0;
            }
            int progress = (int) Math.round((currentValue - min) / stepValue);
            if (progress < 0) {
                return 0;
            }
            return Math.min(progress, seekMax());
        }

        /**
         * Converts slider progress back to a value and clamps it to the bounds; a NaN minimum
         * makes the result NaN, so the current value is kept.
         */
        double valueFromProgress(int progress) {
            double stepValue = normalizedStep();
            double value = min + (progress * stepValue);
            if (Double.isNaN(value)) {
                return this.value;
            }
            if (!Double.isNaN(min) && value < min) {
                value = min;
            }
            if (!Double.isNaN(max) && value > max) {
                value = max;
            }
            return value;
        }

        /**
         * Default values by key; booleans default to on, and keys not listed fall back to the
         * catalog minimum, or 0 when that is NaN.
         */
        private static double defaultParamValue(String key, boolean boolValue, double fallback) {
            if (boolValue) {
                return 1.0;
            }
            if ("post.movMin".equals(key) || "ant.movMin".equals(key)) {
                return 5.0;
            }
            if ("post.movMax".equals(key) || "ant.movMax".equals(key)) {
                return 80.0;
            }
            if ("post.pwmMin".equals(key) || "ant.pwmMin".equals(key)) {
                return 20.0;
            }
            if ("post.pwmMax".equals(key) || "ant.pwmMax".equals(key)) {
                return 80.0;
            }
            if ("post.filtroEsc".equals(key) || "ant.filtroEsc".equals(key)) {
                return 0.05;
            }
            if ("post.attacco".equals(key) || "ant.attacco".equals(key)) {
                return 70.0;
            }
            if ("post.rilascio".equals(key) || "ant.rilascio".equals(key)) {
                return 8.0;
            }
            if ("post.curva".equals(key) || "ant.curva".equals(key)) {
                return 50.0;
            }
            if ("post.deadZone".equals(key) || "ant.deadZone".equals(key)) {
                return 0.02;
            }
            if ("post.fcIni".equals(key) || "ant.fcIni".equals(key)) {
                return 1.0;
            }
            if ("post.fcFine".equals(key) || "ant.fcFine".equals(key)) {
                return 11.0;
            }
            if ("post.pwmFc".equals(key) || "ant.pwmFc".equals(key)) {
                return 100.0;
            }
            if ("post.imuPeso".equals(key) || "ant.imuPeso".equals(key)) {
                return 50.0;
            }
            if ("post.filtroMov".equals(key) || "ant.filtroMov".equals(key)) {
                return 45.0;
            }
            if ("post.brakeBoost".equals(key)) {
                return 0.0;
            }
            if ("ant.brakeBoost".equals(key)) {
                return 35.0;
            }
            if ("utility.pwmFixPost".equals(key) || "utility.pwmFixAnt".equals(key)) {
                return 0.0;
            }
            if ("imu.learnSec".equals(key)) {
                return 2.5;
            }
            if ("imu.sens".equals(key)) {
                return 60.0;
            }
            return Double.isNaN(fallback) ? 0.0 : fallback;
        }

        private double normalizedStep() {
            if (Double.isNaN(step) || step <= 0) {
                return 1.0;
            }
            return step;
        }

        private static double parseDouble(String text) {
            if (text == null || text.isEmpty()) {
                return Double.NaN;
            }
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }

        /**
         * Unlike extractTokenValue, only '=' separates key and value, and trailing punctuation is
         * kept.
         */
        private static String tokenValue(String line, String key) {
            if (line == null || key == null) {
                return "";
            }
            String[] tokens = line.split("[\\s,]+");
            for (String token : tokens) {
                int separator = token.indexOf('=');
                if (separator > 0 && separator < token.length() - 1 && key.equalsIgnoreCase(token.substring(0, separator))) {
                    return token.substring(separator + 1).trim();
                }
            }
            return "";
        }
    }

    /**
     * BLE counts as usable for commands only after service discovery has stored the command
     * characteristic.
     */
    private boolean isBleCommandReady() {
        return bleConnected && bluetoothGatt != null && bleCommandCharacteristic != null;
    }

    /**
     * The TCP log receives data only, so it can start logging and the guided test but cannot carry
     * commands.
     */
    private boolean hasDataConnection() {
        return serialPort != null || isBleCommandReady() || wifiLogRunning;
    }

    /**
     * BLE is tried before USB when both are up; with neither, the user is told and nothing is
     * sent.
     */
    private void sendSerialCommand(String command, String label) {
        if (isBleCommandReady()) {
            sendBleCommand(command, label);
        } else if (serialPort != null) {
            sendUsbCommand(command, label);
        } else {
            Toast.makeText(this, "ESP32 non connesso via BLE o USB", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends the newline the board uses as line end and writes with a 1 s timeout; an IOException
     * is reported in both status views.
     */
    private void sendUsbCommand(String command, String label) {
        try {
            serialPort.write((command + "\n").getBytes(StandardCharsets.UTF_8), 1000);
            setStatus("Comando USB inviato: " + label);
            setEsp32Response("ESP32: attesa risposta a " + label + "...");
        } catch (IOException e) {
            setStatus("Errore invio comando: " + e.getMessage());
            setEsp32Response("ESP32: errore invio " + label);
        }
    }

    /**
     * Android 13 and later report the write result as an int, older versions as a boolean. Android
     * runs one GATT operation at a time, so a write issued while another is pending can be
     * rejected, which shows the "requested" status instead of "sent".
     */
    private void sendBleCommand(String command, String label) {
        if (!hasBleConnectPermission()) {
            requestBlePermissions();
            return;
        }
        byte[] payload = (command + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            bleCommandCharacteristic.setWriteType(
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            );
            boolean sent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                int result = bluetoothGatt.writeCharacteristic(
                        bleCommandCharacteristic,
                        payload,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                );
                sent = result == BluetoothGatt.GATT_SUCCESS;
            } else {
                bleCommandCharacteristic.setValue(payload);
                sent = bluetoothGatt.writeCharacteristic(bleCommandCharacteristic);
            }
            setStatus(sent
                    ? "Comando BLE inviato: " + label
                    : "Comando BLE richiesto: " + label);
            setEsp32Response("ESP32 BLE: attesa risposta a " + label + "...");
        } catch (SecurityException ignored) {
            setStatus("Permesso BLE negato");
            setEsp32Response("ESP32 BLE: permesso negato");
        }
    }

    /**
     * No null check: it is used only after buildUi has created statusText.
     */
    private void setStatus(String status) {
        statusText.setText(status);
    }

    private void setBleStatus(String status) {
        if (bleStatusText != null) {
            bleStatusText.setText(status);
        }
    }

    /**
     * Replies that mention OTA are copied into the upgrade page's panel with the prefix reworded.
     */
    private void setEsp32Response(String response) {
        if (esp32ResponseText != null) {
            esp32ResponseText.setText(response);
        }
        if (otaResponseText != null && response.toUpperCase(Locale.US).contains("OTA")) {
            otaResponseText.setText(response.replace("ESP32", "OTA"));
        }
    }

    private void setWifiLogStatus(String status) {
        if (wifiLogStatusText != null) {
            wifiLogStatusText.setText(status);
        }
    }

    private void setParamsStatus(String status) {
        if (paramsStatusText != null) {
            paramsStatusText.setText(status);
        }
    }

    private String unitLabel(String unit) {
        if ("pct".equals(unit)) {
            return "%";
        }
        return unit == null ? "" : unit;
    }

    /**
     * Same rule as displayValue: two decimals for fractional steps, otherwise an integer.
     */
    private String formatParamNumber(double value, double step) {
        if (Double.isNaN(value)) {
            return "--";
        }
        if (step > 0 && step < 1) {
            return String.format(Locale.US, "%.2f", value);
        }
        return String.format(Locale.US, "%.0f", value);
    }

    /**
     * Recomputes every button's enabled state from the connections, the log and the guided test,
     * then restyles, because styleButton depends on the enabled state just set. USB enables the
     * command buttons, and the TCP log alone enables only logging and the guided test.
     */
    private void updateButtons() {
        boolean usbConnected = serialPort != null;
        boolean commandConnected = usbConnected || isBleCommandReady();
        boolean dataConnected = commandConnected || wifiLogRunning;
        connectButton.setEnabled(!usbConnected);
        bleButton.setEnabled(true);
        wifiPageButton.setEnabled(true);
        startButton.setEnabled(dataConnected && !logging);
        stopButton.setEnabled(logging);
        saveButton.setEnabled(csvLog.length() > 0 && !logging);
        guidedButton.setEnabled(dataConnected);
        guidedButton.setText(guidedRunning ? "Stop guida" : "Test guidato");
        markerButton.setEnabled(logging);
        wifiBackButton.setEnabled(true);
        wifiSendButton.setEnabled(commandConnected);
        wifiStatusButton.setEnabled(commandConnected);
        upgradePageButton.setEnabled(true);
        upgradeBackButton.setEnabled(true);
        otaUrlButton.setEnabled(commandConnected);
        otaStatusButton.setEnabled(commandConnected);
        otaCheckButton.setEnabled(commandConnected);
        otaUpdateButton.setEnabled(commandConnected);
        otaAutoCheckButton.setEnabled(commandConnected);
        otaAutoInstallButton.setEnabled(commandConnected);
        paramsPageButton.setEnabled(true);
        paramsBackButton.setEnabled(true);
        paramsLoadButton.setEnabled(commandConnected);
        paramsRefreshButton.setEnabled(commandConnected);
        otaAutoCheckButton.setText(otaAutoCheckEnabled ? "Check auto ON" : "Check auto OFF");
        otaAutoInstallButton.setText(otaAutoInstallEnabled ? "Aggiornamento automatico ON" : "Aggiornamento automatico OFF");
        wifiLogConnectButton.setEnabled(!wifiLogRunning);
        wifiLogDisconnectButton.setEnabled(wifiLogRunning);
        hotspotButton.setEnabled(true);
        hotspotButton.setText(localHotspotReservation == null ? "Hotspot auto" : "Stop hotspot");
        refreshButtonStyles();
    }

    /**
     * Status tags appended to the sample counter, in a fixed order.
     */
    private String buildStateSuffix() {
        String suffix = "";
        if (logging) {
            suffix += "  |  LOG ON";
        }
        if (isBleCommandReady()) {
            suffix += "  |  BLE";
        }
        if (wifiLogRunning) {
            suffix += "  |  TCP";
        }
        if (guidedRunning) {
            suffix += "  |  GUIDA";
        }
        return suffix;
    }

    private void updateEventText() {
        if (eventText == null) {
            return;
        }
        if (guidedRunning) {
            // Elapsed time is shown in whole seconds.
            long elapsedSec = Math.max(0, (System.currentTimeMillis() - guidedStartMs) / 1000);
            eventText.setText("Evento: " + currentEvent + "  |  t=" + elapsedSec + "s");
        } else {
            eventText.setText("Evento: " + currentEvent);
        }
    }

    /**
     * QUEUE_FLUSH cuts off any speech still playing, so a new step's instruction replaces the old
     * one; the time-based ID keeps utterances distinct.
     */
    private void speak(String text) {
        if (!ttsReady || tts == null || text == null || text.isEmpty()) {
            return;
        }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "norvavik-" + System.currentTimeMillis());
    }

    /**
     * Converts dp to pixels using the display density, rounding to the nearest pixel: 14 dp at
     * density 2.75 is 38.5, rounded to 39.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * One telemetry readout: a label, a value with its unit and, for percentage channels, a 0..100
     * bar.
     */
    private class ValueRow {
        final LinearLayout view;
        final TextView valueText;
        final ProgressBar bar;
        final String unit;

        ValueRow(String label, String unit, boolean withBar) {
            this.unit = unit;
            view = new LinearLayout(MainActivity.this);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setPadding(0, dp(5), 0, dp(5));

            LinearLayout line = new LinearLayout(MainActivity.this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);

            TextView labelText = new TextView(MainActivity.this);
            labelText.setText(label);
            labelText.setTextSize(14);
            labelText.setTextColor(COLOR_MUTED);

            valueText = new TextView(MainActivity.this);
            valueText.setText("-- " + unit);
            valueText.setTextSize(15);
            valueText.setTypeface(Typeface.DEFAULT_BOLD);
            valueText.setGravity(Gravity.END);
            valueText.setTextColor(COLOR_TEXT);

            line.addView(labelText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            line.addView(valueText, new LinearLayout.LayoutParams(dp(94), WRAP_CONTENT));
            view.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

            if (withBar) {
                bar = new ProgressBar(MainActivity.this, null, android.R.attr.progressBarStyleHorizontal);
                bar.setMax(100);
                bar.setProgressTintList(ColorStateList.valueOf(COLOR_ACCENT));
                bar.setProgressBackgroundTintList(ColorStateList.valueOf(COLOR_BORDER));
                view.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(8)));
            } else {
                bar = null;
            }
        }

        void setValue(double value, String format) {
            if (Double.isNaN(value)) {
                valueText.setText("-- " + unit);
                if (bar != null) {
                    bar.setProgress(0);
                }
                return;
            }
            valueText.setText(String.format(Locale.US, format, value) + " " + unit);
            if (bar != null) {
                // The bar clamps the rounded value to 0..100, so 123.4 shows full and -5 shows
                // empty while the text keeps the real number.
                int progress = (int) Math.max(0, Math.min(100, Math.round(value)));
                bar.setProgress(progress);
            }
        }
    }

    /**
     * Colours are ARGB; panel colours are slightly translucent so the background image shows
     * through.
     */
    private static final int COLOR_BG = 0xFF151A22;
    private static final int NAV_BAR_COLOR = 0xFF10151C;
    private static final int COLOR_PANEL = 0xE61B222D;
    private static final int COLOR_PANEL_2 = 0xEE242C38;
    private static final int COLOR_PANEL_3 = 0xFF313A48;
    private static final int COLOR_BORDER = 0xFF303744;
    private static final int COLOR_TEXT = 0xFFECEFF4;
    private static final int COLOR_MUTED = 0xFF98A2AF;
    private static final int COLOR_DIM = 0xFF5F6976;
    private static final int COLOR_ACCENT = 0xFFE41422;
    private static final int COLOR_ACCENT_DARK = 0xFF820C14;
    private static final int COLOR_OK = 0xFF32D583;
    private static final String APP_PREFS_NAME = "norvavik_logger";
    private static final String PREF_LAST_WIFI_LOG_IP = "last_wifi_log_ip";
    private static final String WIFI_PASSWORD_PREFIX = "wifi_password_";
    /**
     * TCP port the log reader connects to; the board must listen on the same port.
     */
    private static final int WIFI_LOG_PORT = 7777;
    /**
     * Parameter loading timings: per-key request spacing, wait before the per-key fallback,
     * timeout for the list reply, and extra time after the last per-key request before finishing.
     */
    private static final long PARAM_GET_INTERVAL_MS = 180;
    private static final long PARAM_LIST_FALLBACK_MS = 1200;
    private static final long PARAM_LIST_TIMEOUT_MS = 5500;
    private static final long PARAM_LOAD_FINISH_EXTRA_MS = 1200;
    /**
     * Order sets both the order of the parameter page and PARAM_KEYS; each group's entries must
     * stay together because renderParamsPage starts a new heading whenever the group changes.
     */
    private static final ParamDefinition[] PARAM_CATALOG = new ParamDefinition[] {
            new ParamDefinition("post.movMin", "Posteriore", "Movimento minimo posteriore", false, 0, 100, 1, "pct", "Soglia sotto cui il movimento del posteriore viene ignorato. Aumentala se vuoi meno interventi sui piccoli movimenti."),
            new ParamDefinition("post.movMax", "Posteriore", "Movimento massimo posteriore", false, 0, 100, 1, "pct", "Soglia a cui il movimento del posteriore viene considerato massimo e raggiunge la potenza impostata."),
            new ParamDefinition("post.pwmMin", "Posteriore", "Potenza minima posteriore", false, 0, 100, 1, "pct", "Potenza minima inviata alla valvola posteriore quando la regolazione automatica inizia a intervenire."),
            new ParamDefinition("post.pwmMax", "Posteriore", "Potenza massima posteriore", false, 0, 100, 1, "pct", "Limite massimo di potenza che la regolazione automatica puo' inviare alla valvola posteriore."),
            new ParamDefinition("post.filtroEsc", "Posteriore", "Filtro posizione posteriore", false, 0, 1, 0.01, "cm", "Smussa la lettura del sensore posizione posteriore per ridurre rumore e oscillazioni veloci."),
            new ParamDefinition("post.attacco", "Posteriore", "Velocita' di attacco posteriore", false, 0, 100, 1, "pct", "Quanto velocemente il posteriore aumenta la potenza quando serve piu' sostegno."),
            new ParamDefinition("post.rilascio", "Posteriore", "Velocita' di rilascio posteriore", false, 0, 100, 1, "pct", "Quanto velocemente il posteriore riduce la potenza quando il movimento torna tranquillo."),
            new ParamDefinition("post.curva", "Posteriore", "Curva risposta posteriore", false, 0, 100, 1, "pct", "Modifica la progressione tra movimento letto e potenza comandata sul posteriore."),
            new ParamDefinition("post.deadZone", "Posteriore", "Zona neutra posteriore", false, 0, 1, 0.01, "cm", "Piccola zona di movimento ignorata per evitare correzioni continue attorno al punto stabile."),
            new ParamDefinition("post.fcIni", "Posteriore", "Inizio finecorsa posteriore", false, -50, 100, 0.1, "cm", "Posizione da cui inizia la protezione finecorsa del posteriore."),
            new ParamDefinition("post.fcFine", "Posteriore", "Fine finecorsa posteriore", false, -50, 100, 0.1, "cm", "Posizione in cui la protezione finecorsa del posteriore considera raggiunto il limite."),
            new ParamDefinition("post.pwmFc", "Posteriore", "Potenza finecorsa posteriore", false, 0, 100, 1, "pct", "Potenza usata dal posteriore quando entra in protezione finecorsa."),
            new ParamDefinition("post.imuPeso", "Posteriore", "Peso sensore inerziale posteriore", false, 0, 100, 1, "pct", "Quanto il sensore inerziale contribuisce alla regolazione automatica del posteriore."),
            new ParamDefinition("post.filtroMov", "Posteriore", "Filtro movimento posteriore", false, 0, 100, 1, "pct", "Filtra la percentuale di movimento posteriore prima di usarla nella logica di controllo."),
            new ParamDefinition("post.brakeBoost", "Posteriore", "Aiuto frenata posteriore", false, 0, 100, 1, "pct", "Incremento applicato al posteriore quando la logica riconosce una fase di frenata."),
            new ParamDefinition("utility.logicPost", "Posteriore", "Regolazione automatica posteriore", true, 0, 1, 1, "bool", "Se attiva usa la logica automatica. Se disattiva usa la potenza fissa posteriore."),
            new ParamDefinition("utility.pwmFixPost", "Posteriore", "Potenza fissa posteriore", false, 0, 100, 5, "pct", "Potenza manuale usata sul posteriore quando la regolazione automatica posteriore e' disattivata."),

            new ParamDefinition("ant.movMin", "Anteriore", "Movimento minimo anteriore", false, 0, 100, 1, "pct", "Soglia sotto cui il movimento dell'anteriore viene ignorato. Aumentala se vuoi meno interventi sui piccoli movimenti."),
            new ParamDefinition("ant.movMax", "Anteriore", "Movimento massimo anteriore", false, 0, 100, 1, "pct", "Soglia a cui il movimento dell'anteriore viene considerato massimo e raggiunge la potenza impostata."),
            new ParamDefinition("ant.pwmMin", "Anteriore", "Potenza minima anteriore", false, 0, 100, 1, "pct", "Potenza minima inviata alla valvola anteriore quando la regolazione automatica inizia a intervenire."),
            new ParamDefinition("ant.pwmMax", "Anteriore", "Potenza massima anteriore", false, 0, 100, 1, "pct", "Limite massimo di potenza che la regolazione automatica puo' inviare alla valvola anteriore."),
            new ParamDefinition("ant.filtroEsc", "Anteriore", "Filtro posizione anteriore", false, 0, 1, 0.01, "cm", "Smussa la lettura del sensore posizione anteriore per ridurre rumore e oscillazioni veloci."),
            new ParamDefinition("ant.attacco", "Anteriore", "Velocita' di attacco anteriore", false, 0, 100, 1, "pct", "Quanto velocemente l'anteriore aumenta la potenza quando serve piu' sostegno."),
            new ParamDefinition("ant.rilascio", "Anteriore", "Velocita' di rilascio anteriore", false, 0, 100, 1, "pct", "Quanto velocemente l'anteriore riduce la potenza quando il movimento torna tranquillo."),
            new ParamDefinition("ant.curva", "Anteriore", "Curva risposta anteriore", false, 0, 100, 1, "pct", "Modifica la progressione tra movimento letto e potenza comandata sull'anteriore."),
            new ParamDefinition("ant.deadZone", "Anteriore", "Zona neutra anteriore", false, 0, 1, 0.01, "cm", "Piccola zona di movimento ignorata per evitare correzioni continue attorno al punto stabile."),
            new ParamDefinition("ant.fcIni", "Anteriore", "Inizio finecorsa anteriore", false, -50, 100, 0.1, "cm", "Posizione da cui inizia la protezione finecorsa dell'anteriore."),
            new ParamDefinition("ant.fcFine", "Anteriore", "Fine finecorsa anteriore", false, -50, 100, 0.1, "cm", "Posizione in cui la protezione finecorsa dell'anteriore considera raggiunto il limite."),
            new ParamDefinition("ant.pwmFc", "Anteriore", "Potenza finecorsa anteriore", false, 0, 100, 1, "pct", "Potenza usata dall'anteriore quando entra in protezione finecorsa."),
            new ParamDefinition("ant.imuPeso", "Anteriore", "Peso sensore inerziale anteriore", false, 0, 100, 1, "pct", "Quanto il sensore inerziale contribuisce alla regolazione automatica dell'anteriore."),
            new ParamDefinition("ant.filtroMov", "Anteriore", "Filtro movimento anteriore", false, 0, 100, 1, "pct", "Filtra la percentuale di movimento anteriore prima di usarla nella logica di controllo."),
            new ParamDefinition("ant.brakeBoost", "Anteriore", "Aiuto frenata anteriore", false, 0, 100, 1, "pct", "Incremento applicato all'anteriore quando la logica riconosce una fase di frenata."),
            new ParamDefinition("utility.logicAnt", "Anteriore", "Regolazione automatica anteriore", true, 0, 1, 1, "bool", "Se attiva usa la logica automatica. Se disattiva usa la potenza fissa anteriore."),
            new ParamDefinition("utility.pwmFixAnt", "Anteriore", "Potenza fissa anteriore", false, 0, 100, 5, "pct", "Potenza manuale usata sull'anteriore quando la regolazione automatica anteriore e' disattivata."),

            new ParamDefinition("global.smart", "Autoadattivo", "Modalita' intelligente", true, 0, 1, 1, "bool", "Abilita la logica autoadattiva generale invece di usare solo risposte base."),
            new ParamDefinition("imu.learnSec", "Autoadattivo", "Tempo apprendimento fondo strada", false, 0.5, 10, 0.1, "s", "Tempo usato per imparare il livello medio del fondo strada dal sensore inerziale."),
            new ParamDefinition("imu.sens", "Autoadattivo", "Sensibilita' sensore inerziale", false, 0, 100, 1, "pct", "Regola quanto il sistema reagisce agli input letti dal sensore inerziale."),
            new ParamDefinition("global.brakeBoost", "Autoadattivo", "Aiuto frenata globale", true, 0, 1, 1, "bool", "Abilita o disabilita l'aiuto in frenata per tutto il sistema."),
            new ParamDefinition("global.fondoStrada", "Autoadattivo", "Adattamento al fondo strada", true, 0, 1, 1, "bool", "Abilita l'adattamento automatico al fondo strada letto dal sensore inerziale.")
    };
    /**
     * Must stay after PARAM_CATALOG, because static initialisers run in source order and
     * buildParamKeys would otherwise read a null catalog.
     */
    private static final String[] PARAM_KEYS = buildParamKeys();

    private static String[] buildParamKeys() {
        String[] keys = new String[PARAM_CATALOG.length];
        for (int i = 0; i < PARAM_CATALOG.length; i++) {
            keys[i] = PARAM_CATALOG[i].key;
        }
        return keys;
    }
}
