/*
 * Exercises the app's Bluetooth LE link, with Robolectric's Bluetooth shadows standing in for the
 * device. Each test enables the adapter and queues advertisements on the LE scanner before
 * pressing the Bluetooth button, then plays the device side. acceptConnection offers a GATT
 * service and reports the connection, and notifications are pushed through the callback the app
 * registered. The assertions cover which device the app connects to, the notification enable it
 * writes, how it joins notification fragments into lines, the commands it writes back and how it
 * closes the link.
 */
package com.norvavik.logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

/** Job 4: BLE link to the ESP32. */
public class BleTest extends AppHarness {
    /**
     * These must equal the UUIDs the app looks for; the second test shows that a service with
     * another UUID is reported as not found.
     */
    private static final UUID SERVICE = UUID.fromString("12345678-9abc-def0-1234-56789abcdef0");
    private static final UUID COMMAND = UUID.fromString("12345678-9abc-def0-1234-56789abcdef1");
    private static final UUID RESPONSE = UUID.fromString("12345678-9abc-def0-1234-56789abcdef2");
    /**
     * Descriptor on the response characteristic that the app writes to switch notifications on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter adapter() {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Enabled on every call, so the adapter is on whichever helper uses it first.
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    private void grantBle() {
        // Granted directly so the Bluetooth click skips the permission request; the second test
        // leaves this out to exercise that request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** An advertisement from the ESP32: its service UUID, or its name, or nothing. */
    private void advertise(BluetoothDevice device, UUID serviceUuid, String name) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (serviceUuid != null) {
            // The two halves are written low 64 bits first, each little-endian, so the 16 UUID
            // bytes come out fully reversed, the order in which advertisements carry 128-bit
            // UUIDs.
            ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            uuid.putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
            // Each advertising structure starts with a length byte that counts its type byte plus
            // its payload. Here 17 is 1 + the 16 UUID bytes; a name of n ASCII characters gets n +
            // 1.
            data.write(17);
            data.write(0x07);
            data.writeBytes(uuid.array());
        }
        // With neither argument the record is empty, so the app can only go by the device's own
        // name.
        if (name != null) {
            data.write(name.length() + 1);
            data.write(0x09);
            data.writeBytes(name.getBytes(StandardCharsets.US_ASCII));
        }
        // Signal strength -50 and timestamp 0. Every test queues the result before pressing
        // Bluetooth, so it is waiting when the app's scan starts.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(data.toByteArray()), -50, 0);
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(result);
    }

    private static BluetoothGattService norvavikService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Writable command characteristic; after the app writes a command, the test reads the text
        // back from its value.
        service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic response = new BluetoothGattCharacteristic(RESPONSE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // This writable CCCD descriptor receives the notification enable that the first test
        // asserts.
        response.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(response);
        return service;
    }

    /** The ESP32 accepts the connection the app started and offers its services. */
    private BluetoothGatt acceptConnection(BluetoothDevice device, BluetoothGattService service) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Exactly one GATT means the app connected once to this device; a second connect attempt
        // would fail this check.
        assertEquals(1, gatts.size());
        BluetoothGatt gatt = gatts.get(0);
        // Added before the connection is reported, so the app's service discovery finds it.
        shadowOf(gatt).addDiscoverableService(service);
        // Reports the connection to the app's callback; idle() then lets the app's discovery and
        // descriptor write run before the test asserts.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        return gatt;
    }

    @Test
    public void bleConnectsNotifiesAndTakesCommands() {
        grantBle();
        BluetoothDevice device = adapter().getRemoteDevice("24:0A:C4:00:00:01");
        advertise(device, SERVICE, null);
        clickDescribed("Bluetooth");
        BluetoothGattService service = norvavikService();
        BluetoothGatt gatt = acceptConnection(device, service);
        assertEquals("BLE: connesso Norvavik", bleStatus());
        BluetoothGattCharacteristic response = service.getCharacteristic(RESPONSE);
        // Enabling notifications on the response characteristic must be part of connecting.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, response.getDescriptor(CCCD).getValue());

        ShadowBluetoothGatt esp32 = shadowOf(gatt);
        // One line arrives split over two notifications. The count of 1 and the 4.50 cm below show
        // the app joined "Ppos=" and "4.5 brk=7" at the newline before parsing.
        esp32.getGattCallback().onCharacteristicChanged(gatt, response, "Ppos=".getBytes(StandardCharsets.UTF_8));
        esp32.getGattCallback().onCharacteristicChanged(gatt, response, "4.5 brk=7\n".getBytes(StandardCharsets.UTF_8));
        idle();
        assertTrue(shows("4.50 cm"));
        assertTrue(shows("Campioni: 1  |  BLE"));

        clickDescribed("Wi-Fi");
        field("wifiSsidInput", EditText.class).setText("Garage");
        field("wifiPasswordInput", EditText.class).setText("segreto");
        // The Wi-Fi fields go out as one pipe-separated, newline-ended command written to the
        // command characteristic.
        click("Invia Wi-Fi");
        assertEquals("WIFI_SET|Garage|segreto\n",
                new String(service.getCharacteristic(COMMAND).getValue(), StandardCharsets.UTF_8));
        assertEquals("Comando BLE inviato: WIFI_SET", status());

        // Back on the main page, pressing Bluetooth while connected disconnects and must close the
        // GATT.
        click("Indietro");
        clickDescribed("Bluetooth");
        assertEquals("BLE: disconnesso", bleStatus());
        assertTrue(esp32.isClosed());
    }

    @Test
    public void bleAsksPermissionsThenFindsByNameOrGivesUp() {
        // No grantBle here, so the Bluetooth click must first request permissions.
        BluetoothDevice device = adapter().getRemoteDevice("24:0A:C4:00:00:02");
        shadowOf(device).setName("ESP32 Norvavik Moto");
        // The advertisement is empty, so the app must pick this device by the name set on its
        // shadow.
        advertise(device, null, null);
        clickDescribed("Bluetooth");
        assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                grantRequestedPermissions(56));
        // A primary service with an unrelated UUID, so discovery succeeds but finds no matching
        // service.
        BluetoothGattService other = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Recorded because the "not found" status is replaced right after it.
        List<String> shown = record("bleStatusText");
        acceptConnection(device, other);
        // Robolectric answers the app's disconnect() at once, so "disconnesso" follows here.
        assertTrue(shown.toString(), shown.contains("BLE: servizio Norvavik non trovato"));

    }

    @Test
    public void bleIgnoresOtherDevicesTimesOutThenMatchesAdvertisedName() {
        grantBle();
        BluetoothDevice stranger = adapter().getRemoteDevice("24:0A:C4:00:00:03");
        shadowOf(stranger).setName("Cuffie");
        // Advertises another service UUID and its own name; the app must accept neither.
        advertise(stranger, UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), "Cuffie");
        clickDescribed("Bluetooth");
        assertEquals("BLE: scansione Norvavik...", bleStatus());
        // An empty GATT list on the stranger means the app never tried to connect to it.
        assertTrue(shadowOf(stranger).getBluetoothGatts().isEmpty());
        // Ten seconds of looper time run out the scan, after which the app reports the device as
        // not found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("BLE: Norvavik non trovato", bleStatus());

        BluetoothDevice esp32 = adapter().getRemoteDevice("24:0A:C4:00:00:04");
        // Advertises only a name, with letter case and form different from the name in the second
        // test; the app must still connect to it.
        advertise(esp32, null, "NORVAVIK-01");
        clickDescribed("Bluetooth");
        // The second scan connects once to the matching device and still leaves the stranger
        // alone.
        assertEquals(1, shadowOf(esp32).getBluetoothGatts().size());
        assertTrue(shadowOf(stranger).getBluetoothGatts().isEmpty());
    }

    private String bleStatus() {
        return text("bleStatusText");
    }
}
