/*
 * Checks the main page right after launch, and that each page button shows exactly one of the four
 * pages, with Back returning to the main page.
 */
package com.norvavik.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;

public class StartAndPagesTest extends AppHarness {
    @Test
    public void startShowsMainPage() {
        // The logo is found by its content description and must have a drawable loaded.
        assertNotNull("logo shown", ((ImageView) described("Norvavik")).getDrawable());
        assertEquals("Collega ESP32 via USB OTG", status());
        assertTrue(shows("BLE: non connesso"));
        assertTrue(shows("Upgrade"));
        assertEquals("-- cm", view("-- cm").getText().toString());
        for (String description : new String[] {"USB", "Bluetooth", "Wi-Fi"}) {
            Button button = (Button) described(description);
            // Index 1 of getCompoundDrawables is the top drawable, so each button must carry an
            // icon above its text.
            assertNotNull(description + " icon", button.getCompoundDrawables()[1]);
        }
    }

    @Test
    public void pageButtonsShowOnlyTheirPageAndBackReturnsToMain() {
        // Each row holds the button to press, a text only the opened page shows, and the activity
        // field of that page.
        String[][] pages = {{"Wi-Fi", "Wi-Fi ESP32 / TCP", "wifiPage"}, {"Upgrade", "Aggiornamenti", "upgradePage"},
                {"Parametri sospensioni", "Parametri: non caricati", "paramsPage"}};
        for (String[] page : pages) {
            // The Wi-Fi button is reached by content description; the others by their text.
            if (page[0].equals("Wi-Fi")) {
                clickDescribed(page[0]);
            } else {
                click(page[0]);
            }
            assertTrue(shows(page[1]));
            for (String name : new String[] {"mainPage", "wifiPage", "upgradePage", "paramsPage"}) {
                // Only the opened page is VISIBLE; the other three must be GONE.
                assertEquals(name, name.equals(page[2]) ? View.VISIBLE : View.GONE, field(name, View.class).getVisibility());
            }
            click("Indietro");
            assertEquals("Norvavik pronto", status());
            assertEquals(View.VISIBLE, field("mainPage", View.class).getVisibility());
            // Because find() skips GONE views, the closed page's text is out of reach again.
            assertFalse(shows(page[1]));
        }
    }
}
