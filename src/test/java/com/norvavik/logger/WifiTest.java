/*
 * Drives the Wi-Fi page of MainActivity under Robolectric, with the test acting as the ESP32 in
 * two ways. One is a loopback ServerSocket on port 7777: the app's TCP log connects to it and
 * receives sample lines from it. The other is the AppHarness USB link, where deviceReceives gives
 * what the app sent (null if nothing) and deviceSends injects replies. System Wi-Fi state is set
 * on shadows of the WifiManager and the application before each click. Main-looper time is
 * advanced by hand wherever the app schedules follow-up work, and each test opens the page with
 * clickDescribed("Wi-Fi").
 */
package com.norvavik.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 5, 10, 11, 12, 13: Wi-Fi TCP log and the Wi-Fi page. */
public class WifiTest extends AppHarness {
    /**
     * Fetched from the application context on every call; connection info and scan results are set
     * on the shadow of this instance.
     */
    private WifiManager wifiManager() {
        return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Grants both permissions up front so Wi-Fi actions proceed at once, unlike
     * pickCurrentOrScannedNetworkRestoringItsPassword, which lets the app ask first.
     */
    private void grantWifi() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
    }

    private EditText input(String name) {
        return field(name, EditText.class);
    }

    private static ServerSocket esp32LogServer() throws IOException {
        // Reuse-address lets successive tests rebind port 7777 right after the previous socket
        // closes, and the 5000 ms timeout makes accept throw SocketTimeoutException instead of
        // hanging if the app never connects.
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 7777));
        server.setSoTimeout(5000);
        return server;
    }

    private static void sendLine(Socket socket, String line) throws IOException {
        OutputStream out = socket.getOutputStream();
        // The newline ends the sample; the test then expects rawText to equal the line without it.
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Test
    public void tcpLogFeedsRowsAndKeepsTheIp() throws IOException {
        clickDescribed("Wi-Fi");
        // With the IP field still empty the click only toasts, before any server is listening.
        click("Connetti Wi-Fi log");
        assertEquals("Inserisci IP ESP32", lastToast());

        try (ServerSocket server = esp32LogServer()) {
            input("wifiLogIpInput").setText(" 127.0.0.1 ");
            click("Connetti Wi-Fi log");
            // Blocks for up to 5 s until the app's socket arrives.
            try (Socket esp32 = server.accept()) {
                waitUntil(() -> shows("Wi-Fi log: connesso a 127.0.0.1:7777"));
                assertEquals("Wi-Fi TCP log connesso", status());
                // After going back, Ppos=9.75 is shown on the main page as "9.75 cm", with one
                // sample counted and TCP named as the source.
                sendLine(esp32, "Ppos=9.75 Apos=3");
                waitUntil(() -> text("rawText").equals("Ppos=9.75 Apos=3"));
                click("Indietro");
                assertTrue(shows("9.75 cm"));
                assertTrue(shows("Campioni: 1  |  TCP"));
                assertTrue("a TCP link is a data link", view("Avvia log").isEnabled());
                clickDescribed("Wi-Fi");
                // Disconnects while the server socket is still open, so the status change comes
                // from the button and not from a dropped peer.
                click("Disconnetti");
                assertEquals("Wi-Fi log: disconnesso", text("wifiLogStatusText"));
            }
        }
        // Destroying and rebuilding the activity shows the IP was persisted, not merely kept in
        // the view.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertEquals("127.0.0.1", input("wifiLogIpInput").getText().toString());
    }

    @Test
    public void pickCurrentOrScannedNetworkRestoringItsPassword() {
        // The saved password is stored under "wifi_password_" plus the SSID, so picking Garage
        // must bring back "segreto".
        activity.getSharedPreferences("norvavik_logger", Context.MODE_PRIVATE).edit()
                .putString("wifi_password_Garage", "segreto").commit();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Garage");
        shadowOf(wifiManager()).setConnectionInfo(info);
        clickDescribed("Wi-Fi");
        // No permission is granted yet, so the click makes the app ask for both, in this order,
        // under request code 55; the fields are checked only after that grant.
        click("Rete attuale");
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES),
                grantRequestedPermissions(55));
        assertEquals("Garage", input("wifiSsidInput").getText().toString());
        assertEquals("segreto", input("wifiPasswordInput").getText().toString());
        assertEquals("SSID selezionato: Garage (password salvata)", status());

        // Garage appears twice and one SSID is empty: the dialog keeps one row per SSID at its
        // strongest level, drops the empty one and orders rows by level, so Officina (-40) comes
        // before Garage (-60 beats -70), and -30 is gone.
        List<ScanResult> results = new ArrayList<>();
        results.add(network("Garage", -70));
        results.add(network("Officina", -40));
        results.add(network("Garage", -60));
        results.add(network("", -30));
        shadowOf(wifiManager()).setScanResults(results);
        click("Scansiona");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertEquals(2, list.getCount());
        assertEquals("Officina  (-40 dBm)", list.getItemAtPosition(0));
        assertEquals("Garage  (-60 dBm)", list.getItemAtPosition(1));
        shadowOf(dialog).clickOnItem(0);
        assertEquals("Officina", input("wifiSsidInput").getText().toString());
        // Officina has no saved password, so the field is cleared and the status has no "(password
        // salvata)" suffix.
        assertEquals("", input("wifiPasswordInput").getText().toString());
        assertEquals("SSID selezionato: Officina", status());

        CheckBox show = field("showWifiPasswordCheck", CheckBox.class);
        // Each click flips the field between a visible and a hidden password input type.
        show.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                input("wifiPasswordInput").getInputType());
        show.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                input("wifiPasswordInput").getInputType());
    }

    @Test
    public void noCurrentSsidOrScanResults() {
        grantWifi();
        // An empty WifiInfo carries no usable SSID, so the current-network button only reports
        // that.
        shadowOf(wifiManager()).setConnectionInfo(ShadowWifiInfo.newInstance());
        clickDescribed("Wi-Fi");
        click("Rete attuale");
        assertEquals("SSID rete attuale non disponibile", status());
        // A scan whose only SSID is a pair of quotes counts as no network at all.
        shadowOf(wifiManager()).setScanResults(List.of(network("\"\"", -50)));
        click("Scansiona");
        assertEquals("Nessuna rete trovata. Verifica Wi-Fi e posizione attivi.", status());
    }

    private static ScanResult network(String ssid, int level) {
        // Only SSID and level are set; every other ScanResult field keeps its default.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        return result;
    }

    @Test
    public void sendWifiToEsp32RemembersThePassword() {
        connectUsb();
        clickDescribed("Wi-Fi");
        // Without an SSID nothing goes over USB, which deviceReceives shows by returning null.
        click("Invia Wi-Fi");
        assertEquals("Inserisci SSID Wi-Fi", lastToast());
        assertEquals(null, deviceReceives());

        // '|' separates the fields of WIFI_SET, so the app strips it from both values and trims
        // the SSID: "Ga|rage " is sent as Garage and "pass|word" as password.
        input("wifiSsidInput").setText("Ga|rage ");
        input("wifiPasswordInput").setText("pass|word");
        click("Invia Wi-Fi");
        assertEquals("WIFI_SET|Garage|password", deviceReceives());
        // An empty password falls back to the one saved for Garage: the same line is sent and the
        // field is filled again.
        input("wifiPasswordInput").setText("");
        click("Invia Wi-Fi");
        assertEquals("WIFI_SET|Garage|password", deviceReceives());
        assertEquals("password", input("wifiPasswordInput").getText().toString());
    }

    @Test
    public void wifiStatusFillsTheIpAndStartsTheTcpLog() throws IOException {
        connectUsb();
        clickDescribed("Wi-Fi");
        click("Wi-Fi status");
        assertEquals("WIFI_CONNECT", deviceReceives());
        // A connect failure is shown in the log status; 8 s of looper time later the app polls
        // with WIFI_STATUS.
        deviceSends("DC:ERR WIFI_CONNECT_FAIL");
        assertEquals("Wi-Fi log: ESP32 non connesso al Wi-Fi", text("wifiLogStatusText"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("WIFI_STATUS", deviceReceives());

        try (ServerSocket server = esp32LogServer()) {
            click("Wi-Fi status");
            assertEquals("WIFI_CONNECT", deviceReceives());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            assertEquals("WIFI_STATUS", deviceReceives());
            deviceSends("DC:WIFI status=connected ip=0.0.0.0", "DC:WIFI status=connected ip=127.0.0.300");
            assertEquals("", input("wifiLogIpInput").getText().toString());
            deviceSends("DC:WIFI status=connected ip=127.0.0.1.");
            assertEquals("127.0.0.1", input("wifiLogIpInput").getText().toString());
            // Advances the looper 250 ms so the connect the app started from the status reply runs
            // before accept waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try (Socket esp32 = server.accept()) {
                waitUntil(() -> text("wifiLogStatusText").equals("Wi-Fi log: connesso a 127.0.0.1:7777"));
            }
        }
    }

    @Test
    public void appHotspotFillsSendsAndStops() {
        grantWifi();
        connectUsb();
        clickDescribed("Wi-Fi");
        // Needs the location permissions granted above; the status shows the request while the
        // system has not answered yet.
        click("Hotspot auto");
        assertEquals("Avvio hotspot locale app...", status());
        SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid("Norvavik-AP")
                .setPassphrase("pw123456", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
        // The hotspot SSID and passphrase fill both fields and go straight to the ESP32 as one
        // WIFI_SET line.
        wifiServiceAnswers("onHotspotStarted", ClassParameter.from(SoftApConfiguration.class, config));
        assertEquals("Norvavik-AP", input("wifiSsidInput").getText().toString());
        assertEquals("pw123456", input("wifiPasswordInput").getText().toString());
        assertEquals("WIFI_SET|Norvavik-AP|pw123456", deviceReceives());
        click("Stop hotspot");
        assertEquals("Hotspot locale fermato", status());

        click("Hotspot auto");
        // Failure reason 2 is echoed in the status, the app opens the system tethering settings
        // and the button is enabled again for a retry.
        wifiServiceAnswers("onHotspotFailed", ClassParameter.from(int.class, 2));
        assertEquals("Hotspot automatico non avviato (2)", status());
        assertEquals("android.settings.TETHER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(view("Hotspot auto").isEnabled());
    }

    /** The system's Wi-Fi service answers the app's local-only hotspot request. */
    private void wifiServiceAnswers(String callback, ClassParameter<?> argument) {
        // Reads WifiManager's private mLOHSCallbackProxy by reflection and calls its callback
        // directly; idle() then runs the UI work that posts, so the assertions see it.
        Object proxy = ReflectionHelpers.getField(wifiManager(), "mLOHSCallbackProxy");
        ReflectionHelpers.callInstanceMethod(proxy, callback, argument);
        idle();
    }
}
