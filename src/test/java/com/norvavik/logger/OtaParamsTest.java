/*
 * Covers the firmware-update page and the suspension-parameter page over a simulated USB link.
 * Tests press page buttons, read the app's commands with deviceReceives, answer with "DC:" lines
 * through deviceSends, then check labels and fields. advance() moves the looper clock so the app's
 * delayed commands, timeouts and retries fire. The parameter tests rely on the card layout the app
 * builds: the card's first child is a header row holding the value text at index 1 and a guide
 * button at index 2, and its second child is the SeekBar.
 */
package com.norvavik.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 14, 15, 16: firmware update page, parameters page, parameter edits. */
public class OtaParamsTest extends AppHarness {
    /**
     * Manifest URL that the device reports; the app must put it in the URL field and send it back
     * unchanged.
     */
    private static final String MANIFEST = "https://updates.norvavik.example/manifest.json";

    private void advance(long millis) {
        // Unlike idle(), this moves the looper clock forward and runs every timer that falls due
        // on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void upgradePageShowsStatusAndSendsOtaCommands() {
        click("Upgrade");
        // Without a data link, the update actions are shown disabled.
        assertFalse(view("Forza aggiornamento ora").isEnabled());
        assertFalse(view("Salva URL manifest").isEnabled());
        click("Indietro");

        connectUsb();
        click("Upgrade");
        // OTA_STATUS goes out at once; OTA_CHECK follows only after a delay of at most 400 ms.
        assertEquals("OTA_STATUS", deviceReceives());
        advance(400);
        assertEquals("OTA_CHECK", deviceReceives());
        deviceSends("DC:OTA_STATUS fw=1.2.0 build=42 manifest=" + MANIFEST + " autoInstall=1",
                "DC:OTA_MANIFEST version=1.3.0, build=50, available=1.");
        assertEquals("Installata: 1.2.0  build 42", text("otaInstalledText"));
        assertEquals("Disponibile: 1.3.0  build 50  update disponibile", text("otaAvailableText"));
        assertEquals("Aggiornamento automatico: ON", text("otaModeText"));
        assertEquals(MANIFEST, text("otaUrlInput"));
        assertEquals("OTA: DC:OTA_MANIFEST version=1.3.0, build=50, available=1.", text("otaResponseText"));

        click("Salva URL manifest");
        assertEquals("OTA_URL|" + MANIFEST, deviceReceives());
        // A URL of just a space is refused with a toast.
        field("otaUrlInput", EditText.class).setText(" ");
        click("Salva URL manifest");
        assertEquals("Inserisci URL manifest", lastToast());

        // The button names the current mode, so pressing ON switches both settings off (0), with
        // both commands sent within 250 ms. The label then reads OFF, and pressing it sends 1 to
        // both.
        click("Aggiornamento automatico ON");
        advance(250);
        assertEquals(List.of("OTA_AUTO_CHECK|0", "OTA_AUTO_INSTALL|0"), deviceReceivesAll());
        click("Aggiornamento automatico OFF");
        advance(250);
        assertEquals(List.of("OTA_AUTO_CHECK|1", "OTA_AUTO_INSTALL|1"), deviceReceivesAll());

        click("Forza aggiornamento ora");
        assertEquals("OTA_UPDATE", deviceReceives());
        // A progress line reuses the available-version text to show the percentage.
        deviceSends("DC:OTA_PROGRESS pct=40");
        assertEquals("Aggiornamento: 40%", text("otaAvailableText"));
    }

    private static String[] catalogKeys() {
        // Reads the app's own key catalog, so a key added there is sent here without editing the
        // test.
        return ReflectionHelpers.getStaticField(MainActivity.class, "PARAM_KEYS");
    }

    @Test
    public void paramsListLoadsAllGroupsAndOtherParams() {
        click("Parametri sospensioni");
        // Uses performClick instead of click(), so the toast is checked whether or not the button
        // is enabled without a link.
        view("Carica tutti").performClick();
        assertEquals("Connetti prima ESP32 via BLE o USB", lastToast());
        click("Indietro");

        connectUsb();
        click("Parametri sospensioni");
        assertEquals("PARAM_LIST", deviceReceives());
        List<String> lines = new ArrayList<>();
        lines.add("DC:PARAM_BEGIN");
        for (String key : catalogKeys()) {
            lines.add("DC:PARAM key=" + key + " value=7");
        }
        // A key outside the catalog, with its own label, range, step and unit. The underscore in
        // its label shows as a space.
        lines.add("DC:PARAM key=extra.gain label=Guadagno_extra value=3 min=0 max=10 step=1 unit=mm");
        lines.add("DC:PARAM_END");
        deviceSends(lines.toArray(new String[0]));
        // The denominator is 39 here and in the one-by-one test, so the extra key adds nothing to
        // the count.
        assertEquals("Parametri caricati: 39/39", text("paramsStatusText"));
        for (String title : new String[] {"Posteriore", "Anteriore", "Autoadattivo", "Altri parametri", "Guadagno extra"}) {
            assertTrue(title, shows(title));
        }
        assertTrue(shows("Movimento minimo posteriore"));
        // Catalog values show with their catalog unit (7 as "7%"). The extra key uses the unit
        // from its own line (3 as "3 mm").
        assertEquals("7%", valueOf(card("Movimento minimo posteriore")).getText().toString());
        assertEquals("3 mm", valueOf(card("Guadagno extra")).getText().toString());
        // Ten seconds pass with nothing sent, so a complete list triggers no retry.
        advance(10000);
        assertNull("nothing retried", deviceReceives());
    }

    @Test
    public void paramsFallBackToOneByOneThenRetryMissingOnce() {
        connectUsb();
        click("Parametri sospensioni");
        assertEquals("PARAM_LIST", deviceReceives());
        // With no reply to PARAM_LIST within 1200 ms, the app falls back to asking key by key,
        // starting with post.movMin.
        advance(1200);
        assertEquals("PARAM_GET|post.movMin", deviceReceives());
        List<String> asked = new ArrayList<>();
        // Forty rounds of answering and then waiting 500 ms give the app time to ask every key and
        // retry the missing ones. Rounds with no answers send nothing and only drain the looper.
        for (int step = 0; step < 40; step++) {
            List<String> answers = new ArrayList<>();
            for (String command : deviceReceivesAll()) {
                asked.add(command);
                String key = command.substring("PARAM_GET|".length());
                // All ant.* keys and imu.sens stay unanswered; every other key gets value 1.
                if (!key.startsWith("ant.") && !key.equals("imu.sens")) {
                    answers.add("DC:PARAM key=" + key + " value=1");
                }
            }
            deviceSends(answers.toArray(new String[0]));
            advance(500);
        }
        // A missing key is retried once, so it is asked twice in all; an answered key is never
        // asked again.
        assertEquals("imu.sens asked twice", 2, asked.stream().filter("PARAM_GET|imu.sens"::equals).count());
        assertEquals("answered key asked once", 1, asked.stream().filter("PARAM_GET|global.fondoStrada"::equals).count());
        // 23 loaded means 39 - 23 = 16 keys went unanswered. The status names the first four
        // missing, then "...".
        assertEquals("Parametri caricati: 23/39 - mancanti: ant.movMin, ant.movMax, ant.pwmMin, ant.pwmMax...",
                text("paramsStatusText"));
    }

    private ViewGroup card(String label) {
        View view = view(label);
        // Climbs from the label to the direct child of paramsListContainer, which is the
        // parameter's card; the label must sit inside that container.
        while (view.getParent() != field("paramsListContainer", ViewGroup.class)) {
            view = (View) view.getParent();
        }
        return (ViewGroup) view;
    }

    private static TextView valueOf(ViewGroup card) {
        // Takes the header row, then the value text inside it.
        return (TextView) ((ViewGroup) card.getChildAt(0)).getChildAt(1);
    }

    @Test
    public void editingParamsSendsClampedFormattedValues() {
        connectUsb();
        click("Parametri sospensioni");
        // Drains PARAM_LIST and anything else sent on opening, so later reads see only edit
        // commands.
        deviceReceivesAll();

        SeekBar percent = (SeekBar) card("Movimento minimo posteriore").getChildAt(1);
        // The command is expected when tracking stops, so that callback is fired by hand; no touch
        // gesture happens here.
        percent.setProgress(12);
        shadowOf(percent).getOnSeekBarChangeListener().onStopTrackingTouch(percent);
        assertEquals("PARAM_SET|post.movMin|12", deviceReceives());
        SeekBar fine = (SeekBar) card("Inizio finecorsa posteriore").getChildAt(1);
        // The fine bar has 1500 steps. Progress 503 is sent as 0.300 with three decimals, not as
        // the raw progress.
        assertEquals(1500, fine.getMax());
        fine.setProgress(503);
        shadowOf(fine).getOnSeekBarChangeListener().onStopTrackingTouch(fine);
        assertEquals("PARAM_SET|post.fcIni|0.300", deviceReceives());

        CheckBox logic = (CheckBox) view("Regolazione automatica posteriore");
        // The click flips the check box; the 0 sent shows it was checked before.
        logic.performClick();
        assertEquals("PARAM_SET|utility.logicPost|0", deviceReceives());

        assertEquals("12%", valueOf(card("Movimento minimo posteriore")).getText().toString());
        // Each pair is the typed text and the value that must be sent. 150 is clamped to the top,
        // 100; "abc" must also send 100; "-3,5", typed with a decimal comma, ends at the bottom,
        // 0.
        String[][] entries = {{"150", "100"}, {"abc", "100"}, {"-3,5", "0"}};
        for (String[] entry : entries) {
            valueOf(card("Movimento minimo posteriore")).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setText(entry[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(entry[0], "PARAM_SET|post.movMin|" + entry[1], deviceReceives());
        }

        ((ViewGroup) card("Filtro posizione posteriore").getChildAt(0)).getChildAt(2).performClick();
        // The guide button opens a dialog whose text starts with a description and ends with the
        // range and step.
        String guide = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(guide, guide.startsWith("Smussa la lettura del sensore posizione posteriore"));
        assertTrue(guide, guide.endsWith("Intervallo: 0.00 - 1.00   Passo: 0.01 cm"));
    }
}
