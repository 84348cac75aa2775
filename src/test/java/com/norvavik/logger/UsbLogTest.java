/*
 * Covers the USB serial link and the features it feeds: live telemetry rows, the CSV log and
 * saving it, the timed guided test with speech, and manual markers. Tests connect with connectUsb
 * or walk through attach and permission by hand, feed device lines with deviceSends, and read the
 * log back from the activity's csvLog. Guided-test steps are timed on the main looper, so they
 * advance only when a test moves the looper clock. Speech goes to Robolectric's TextToSpeech
 * shadow, which records every spoken text.
 */
package com.norvavik.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** Jobs 2, 3, 6, 7, 8, 9: USB link, live telemetry, log, CSV save, guided test, marker. */
public class UsbLogTest extends AppHarness {
    /**
     * One line carrying every telemetry field as key=value; tests check both the parsed values and
     * the raw line.
     */
    private static final String TELEMETRY = "Ppos=12.5 Apos=8.1 Pmov=40 Amov=35 Ppwm=60 Apwm=55 imu=20 brk=10 accLongG=-0.25";

    @Test
    public void usbConnectsReadsAndWrites() {
        connectUsb();
        assertEquals("Connesso a 115200 baud", status());
        deviceSends(TELEMETRY);
        assertTrue(shows("12.50 cm"));
        click("Upgrade");
        // A page command reaching deviceReceives shows that the write direction of the link works.
        assertEquals("OTA_STATUS", deviceReceives());
    }

    @Test
    public void usbPermissionAttachAndDetach() throws PendingIntent.CanceledException {
        clickDescribed("USB");
        // With no device attached, the click only reports that no adapter was found.
        assertEquals("Nessun adattatore seriale USB trovato", status());

        UsbDevice device = cdcDevice();
        // false: the device is present, but the app has no permission yet.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        // Delivers the attach intent to the running activity, which only announces the device and
        // waits for the user.
        controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertEquals("USB rilevata. Premi Connetti USB.", status());
        clickDescribed("USB");
        assertEquals("Richiesta permesso USB...", status());

        // The USB service grants it and sends the app's PendingIntent with the device filled in.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        Intent request = new Intent("com.norvavik.logger.USB_PERMISSION").setPackage(activity.getPackageName());
        // FLAG_NO_CREATE returns the PendingIntent the app registered, or null if none matches
        // this action, package and request code 0. The fill-in intent supplies the device and the
        // granted flag.
        PendingIntent.getBroadcast(activity, 0, request, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertEquals("Connesso a 115200 baud", status());

        // The detach broadcast reaches the app's receiver, which must clear the port field.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle();
        assertEquals("USB scollegata", status());
        assertNull(field("serialPort", Object.class));
    }

    @Test
    public void telemetryLinesOfEachFormFillTheRows() {
        connectUsb();
        deviceSends(TELEMETRY);
        assertTrue(shows("12.50 cm"));
        assertTrue(shows("8.10 cm"));
        assertTrue(shows("40 %"));
        assertTrue(shows("55 %"));
        assertTrue(shows("-0.250 g"));
        assertTrue(shows("Campioni: 1"));
        assertTrue(shows(TELEMETRY));

        // A second line form: colon separators, unit suffixes and other key names. Pout fills a
        // percent row with 70 %, and AX shows its positive value with a + sign.
        deviceSends("HB Ppos:3.25 Pout=70% AX=0.5g brk=x");
        assertTrue(shows("3.25 cm"));
        assertTrue(shows("70 %"));
        assertTrue(shows("+0.500 g"));
        // brk=x cannot be parsed, so the brake row keeps the 10 % from the first line.
        assertTrue("unparsable value keeps the old one", shows("10 %"));

        // A line with no telemetry keys still counts as a sample (3 after three lines) and shows
        // as raw text, but it changes no value.
        deviceSends("DC:PONG uptime=5");
        assertTrue(shows("3.25 cm"));
        assertTrue(shows("Campioni: 3"));
        assertTrue(shows("DC:PONG uptime=5"));

        // Header-then-row form: the header names the columns, including upper-case IMU and BRK,
        // and the next row is read by those names.
        deviceSends("ms,Ppos,Apos,IMU,BRK", "100,1.5,2.5,33,44");
        assertTrue(shows("1.50 cm"));
        assertTrue(shows("2.50 cm"));
        assertTrue(shows("33 %"));
        assertTrue(shows("44 %"));
    }

    @Test
    public void logWritesOneRowPerLineWithEscapedRawAndStopRow() {
        // Logging needs a data link, so the button starts disabled.
        assertFalse("no data link, no log", view("Avvia log").isEnabled());
        connectUsb();
        click("Avvia log");
        // Quotes in a raw line must be doubled inside the quoted raw column.
        deviceSends("Ppos=1.23456 note=\"x\"", "Apos=2");
        click("Ferma");
        String[] rows = csv().split("\n");
        assertEquals("phone_ms,event,Ppos,Apos,Pmov,Amov,Ppwm,Apwm,imu,brk,accLongG,raw", rows[0]);
        // Numbers are written with four decimals (1.23456 becomes 1.2346), absent fields stay
        // empty, and the event column reads IDLE outside a guided step.
        assertTrue(rows[1], rows[1].matches("\\d+,\"IDLE\",1\\.2346,,,,,,,,,\"Ppos=1\\.23456 note=\"\"x\"\"\""));
        // Values carry forward: the Apos line's row still holds Ppos 1.2346 from the line before.
        assertTrue(rows[2], rows[2].matches("\\d+,\"IDLE\",1\\.2346,2\\.0000,,,,,,,,\"Apos=2\""));
        // Stopping appends one LOG_STOP row with the last values and an EVENT text in the raw
        // column, making four rows including the header.
        assertTrue(rows[3], rows[3].matches("\\d+,\"LOG_STOP\",1\\.2346,2\\.0000,,,,,,,,\"EVENT: Log fermato\""));
        assertEquals(4, rows.length);
    }

    @Test
    public void saveCsvWritesTheLogToTheChosenDocument() {
        // Clicked directly, so the empty-log toast is checked whatever the button's enabled state.
        view("Salva CSV").performClick();
        assertEquals("Nessun log da salvare", lastToast());

        connectUsb();
        click("Avvia log");
        deviceSends(TELEMETRY);
        click("Ferma");
        click("Salva CSV");
        // The app asks the system document picker to create the file; the suggested title has a
        // run of 8 digits and a run of 6 digits joined by an underscore.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/csv", picker.getType());
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).matches("norvavik_\\d{8}_\\d{6}\\.csv"));

        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/log.csv");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Registering the stream makes the app's write to this URI land in saved.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
        // Returning RESULT_OK with the chosen URI makes the app write the file; the saved bytes
        // must equal the log as UTF-8.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(csv(), saved.toString(StandardCharsets.UTF_8));
        assertTrue(csv().contains(TELEMETRY));
        assertEquals("CSV salvato", status());
    }

    @Test
    public void guidedTestRunsItsStepsSpokenIntoTheLog() {
        view("Test guidato").performClick();
        assertEquals("Connetti prima ESP32", lastToast());

        // The language is made available and onInit is fired by hand, so the app's speech counts
        // as ready before the test starts.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALIAN);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        connectUsb();
        click("Test guidato");
        assertEquals("SESSION_START", status());
        assertEquals("Stop guida", view("Stop guida").getText().toString());
        // Timeline in looper seconds: the first step comes at 8 s, "Rilascia." is spoken by 25 s,
        // SESSION_END by 98 s, and the log stops by 103 s.
        advanceSeconds(8);
        assertEquals("CONST_SPEED_START", status());
        assertEquals("Mantieni velocita costante. Tre. Due. Uno. Via.", tts.getLastSpokenText());
        deviceSends(TELEMETRY);
        advanceSeconds(17);
        assertEquals("Rilascia.", tts.getLastSpokenText());
        advanceSeconds(73);
        assertEquals("SESSION_END", status());
        assertEquals("Test completato. Rallenta e rientra.", tts.getLastSpokenText());
        // Logging continues past SESSION_END until the final step.
        assertTrue((boolean) field("logging", Boolean.class));
        advanceSeconds(5);
        assertEquals("Test guidato completato. CSV pronto da salvare.", status());
        assertEquals("Log fermato.", tts.getLastSpokenText());
        assertFalse((boolean) field("logging", Boolean.class));

        List<String> spoken = tts.getSpokenTextList();
        assertEquals("Test guidato avviato.", spoken.get(0));
        assertEquals("Avvio test guidato. Porta la moto sul tratto di prova.", spoken.get(1));
        // Twelve utterances in all, the first two being the start notices.
        assertEquals(12, spoken.size());
        String csv = csv();
        String[] events = {"GUIDED_START", "SESSION_START", "CONST_SPEED_START", "BRAKE_FRONT_START", "BRAKE_RELEASE",
                "BRAKE_REAR_START", "BRAKE_RELEASE", "CURVE_CONST_START", "CURVE_EXIT", "BUMP_SECTION", "SESSION_END",
                "GUIDED_COMPLETE"};
        // Each search starts where the previous event was found, so the events must occur in this
        // order, and both BRAKE_RELEASE rows must be present. at > 0 holds because the header line
        // always comes first.
        int at = 0;
        for (String event : events) {
            at = csv.indexOf(",\"" + event + "\",", at);
            assertTrue(event + " in order", at > 0);
        }
        // A data row received during a step carries that step's event name alongside its values.
        assertTrue("data rows carry the current event", csv.contains(",\"CONST_SPEED_START\",12.5000,8.1000,"));
    }

    @Test
    public void guidedTestStoppedMidwayAndMarkers() {
        view("Marker").performClick();
        assertEquals("Avvia prima il log", lastToast());

        connectUsb();
        click("Test guidato");
        // Ten seconds put the run past its first step; the guided test has started the log, so the
        // marker is accepted.
        advanceSeconds(10);
        click("Marker");
        assertEquals("Marker inserito", status());
        click("Stop guida");
        assertEquals("Test guidato interrotto", status());
        // Stopping restores the button's original label.
        assertEquals("Test guidato", field("guidedButton", TextView.class).getText().toString());
        // A further 100 seconds would cover every remaining step, so none of them may appear after
        // the stop.
        advanceSeconds(100);
        String csv = csv();
        assertTrue(csv.contains(",\"MANUAL_MARKER\",") && csv.contains("\"EVENT: Marker manuale\""));
        assertTrue(csv.contains(",\"GUIDED_STOP\","));
        assertFalse("no step after the stop", csv.contains("BRAKE_FRONT_START"));
    }

    private void advanceSeconds(int seconds) {
        // Moves the looper clock, firing the guided-test timers that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
