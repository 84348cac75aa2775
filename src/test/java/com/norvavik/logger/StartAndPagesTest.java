package com.norvavik.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;

public class StartAndPagesTest extends AppHarness {
    @Test
    public void startShowsMainPage() {
        assertNotNull("logo shown", ((android.widget.ImageView) described("Norvavik")).getDrawable());
        assertEquals("Collega ESP32 via USB OTG", status());
        assertTrue(shows("BLE: non connesso"));
        assertTrue(shows("Upgrade"));
        assertEquals("-- cm", view("-- cm").getText().toString());
        for (String description : new String[] {"USB", "Bluetooth", "Wi-Fi"}) {
            Button button = (Button) described(description);
            assertNotNull(description + " icon", button.getCompoundDrawables()[1]);
        }
    }
}
