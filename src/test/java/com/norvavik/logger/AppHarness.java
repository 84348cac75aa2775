/*
 * Base class for the app's Robolectric UI tests. Each test gets a freshly created and resumed
 * MainActivity, and the helpers find and click views by shown text or content description, read
 * the activity's private fields by reflection, and play the serial device at the other end of a
 * simulated USB link. connectUsb must run before deviceSends or deviceReceives, because it
 * captures the connection and incoming pipe those two use. Device data goes in through the shadow
 * connection and its read request's pipe, and the app's writes come back out through the shadow's
 * outgoing stream. Main-looper work runs only when a helper calls idle(), so every action that
 * posts UI updates idles afterwards.
 */
package com.norvavik.logger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts MainActivity from the manifest and plays the ESP32 on its links. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Built and torn down around every test; subclasses also drive lifecycle events, such as new
     * intents, through it.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Null until connectUsb runs. Its shadow is where device bytes are written and where the app's
     * writes are read back.
     */
    protected UsbDeviceConnection usbConnection;
    /**
     * Write end of the pipe that the app's pending USB read request draws from. Flushing it wakes
     * the reader without waiting for its poll.
     */
    private OutputStream usbIncomingPipe;

    @Before
    public void startApp() {
        // setup() runs create, start and resume and makes the window visible, so views can be
        // found as soon as a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() {
        // Takes the activity through pause, stop and destroy, so each test ends with its teardown
        // callbacks run.
        controller.pause().stop().destroy();
    }

    protected void idle() {
        // Runs every main-looper task that is already due without moving the looper clock, so
        // delayed timers stay pending until a test advances time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Finds the shown view whose text starts with the given text. */
    protected TextView view(String text) {
        // Searches from the decor view, so every visible view in the window is a candidate.
        TextView found = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, found);
        return found;
    }

    protected boolean shows(String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /**
     * Depth-first search in child order that returns the first visible TextView whose text begins
     * with the prefix, so "Campioni: 1" would also match "Campioni: 12". A view that is not
     * VISIBLE hides its whole subtree, which keeps views on GONE pages out of reach. Buttons and
     * check boxes extend TextView, so they are found too.
     */
    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the shown, enabled view with that text, as a user would. */
    protected void click(String text) {
        TextView view = view(text);
        // performClick runs the listener even on a disabled view, so this check is what makes
        // clicking a disabled button fail the test.
        assertTrue(text + " is enabled", view.isEnabled());
        view.performClick();
        // Lets the click's posted UI updates run before the caller asserts.
        idle();
    }

    protected View described(String description) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches content descriptions as a case-insensitive substring, so "USB"
        // also matches any longer description containing it; the first match is used.
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.isEmpty()) {
            fail("no view described as " + description);
        }
        return found.get(0);
    }

    protected void clickDescribed(String description) {
        View view = described(description);
        assertTrue(description + " is enabled", view.isEnabled());
        view.performClick();
        idle();
    }

    protected String status() {
        // Shorthand for the activity's main status line, which most tests assert on.
        return text("statusText");
    }

    /** The text that the activity's named TextView shows. */
    protected String text(String textViewField) {
        // Reads the private field by name, so renaming it in MainActivity breaks the test when it
        // runs, not when it compiles.
        return field(textViewField, TextView.class).getText().toString();
    }

    /** Records every text the named TextView of the activity shows from now on. */
    protected List<String> record(String textViewField) {
        // Unlike text(), this keeps values that are overwritten before the test looks, such as a
        // status replaced at once by a later one. Only texts set after this call are recorded.
        List<String> shown = new ArrayList<>();
        field(textViewField, TextView.class).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Called once per text change with the complete new text.
                shown.add(text.toString());
            }
        });
        return shown;
    }

    /** The user grants all that the app's last permission request asked; returns what it asked. */
    protected List<String> grantRequestedPermissions(int requestCode) {
        // Robolectric shows no permission dialog, so the app's last request is read back from the
        // shadow and answered here.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Granting at application level makes the app's later permission checks agree with the
        // result reported below.
        shadowOf(activity.getApplication()).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Calls the activity's result callback directly with every permission granted. The request
        // code is passed through unchanged, so the caller must give the one the app used.
        activity.onRequestPermissionsResult(requestCode, asked, results);
        idle();
        // Kept in the order asked, so tests can check both which permissions were requested and in
        // what order.
        return List.of(asked);
    }

    protected <T> T field(String name, Class<T> type) {
        // cast throws ClassCastException if the field holds another type. Primitive fields come
        // back boxed, hence Boolean.class for a boolean.
        return type.cast(ReflectionHelpers.getField(activity, name));
    }

    protected String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String csv() {
        // toString() returns the whole log as one string, with rows separated by newlines.
        return ReflectionHelpers.getField(activity, "csvLog").toString();
    }

    protected void waitUntil(BooleanSupplier condition) {
        // Five seconds of real time from nanoTime, not looper time. The awaited work can happen
        // off the main looper, so the loop sleeps between checks instead of advancing the clock.
        long end = System.nanoTime() + 5_000_000_000L;
        while (System.nanoTime() < end) {
            // Draining the main looper first lets results posted there show before the condition
            // is checked.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption is turned into a test failure rather than swallowed.
                throw new AssertionError(e);
            }
        }
        // Reached only when the deadline passes with the condition still false.
        fail("condition not reached");
    }

    /** A CDC-ACM serial device: control interface, data interface with bulk IN/OUT of 1-byte packets. */
    protected static UsbDevice cdcDevice() {
        UsbInterface control = new UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)
        });
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // 0x81 has the USB direction bit set, so it is the bulk IN endpoint; 0x02 is the bulk OUT.
        data.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0)
        });
        UsbConfiguration configuration = new UsbConfiguration(1, "CDC", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {control, data});
        // UsbDevice has no public constructor, so the hidden one is called by reflection.
        // Parameter types and order must match it exactly, or the call fails at runtime.
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 0x303a),
                ClassParameter.from(int.class, 0x1001),
                ClassParameter.from(int.class, 0xef),
                ClassParameter.from(int.class, 2),
                ClassParameter.from(int.class, 1),
                ClassParameter.from(String.class, "Espressif"),
                ClassParameter.from(String.class, "Norvavik ESP32"),
                ClassParameter.from(String.class, "1.00"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {configuration}),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // Fixed serial number returned to any caller.
                        return "1";
                    }
                }),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
    }

    protected UsbManager usbManager() {
        return (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    /** Attaches the ESP32 with permission, presses USB and keeps the connection the app opened. */
    protected void connectUsb() {
        // true gives the app USB permission up front, so the USB click opens the port directly
        // instead of asking.
        shadowOf(usbManager()).addOrUpdateUsbDevice(cdcDevice(), true);
        clickDescribed("USB");
        // The port, its connection and its read request are private to the app and its serial
        // driver. They are taken by reflection after the click has opened them.
        Object port = ReflectionHelpers.getField(activity, "serialPort");
        assertNotNull("serial port not open", port);
        usbConnection = ReflectionHelpers.getField(port, "connection");
        // The read request's shadow holds the write end of the pipe its queued reads consume;
        // deviceSends flushes it.
        usbIncomingPipe = ReflectionHelpers.getField(Shadow.extract(ReflectionHelpers.getField(port, "readRequest")),
                "incomingDataPipedOutputStream");
    }

    /** The ESP32 sends lines; waits until the app has read them all. */
    protected void deviceSends(String... lines) {
        // Snapshot of the lines already read, so the wait below counts only the lines sent now.
        int before = ReflectionHelpers.getField(activity, "lineCount");
        StringBuilder data = new StringBuilder();
        for (String line : lines) {
            // Every line, including the last, ends in CR LF, so the app always sees complete
            // lines.
            data.append(line).append("\r\n");
        }
        shadowOf(usbConnection).writeIncomingData(data.toString().getBytes(StandardCharsets.UTF_8));
        try {
            usbIncomingPipe.flush(); // wakes the app's reader now; the pipe alone polls once a second
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Example: with lineCount at 3 and two lines sent, this waits until lineCount reaches 5.
        // With no lines the condition holds at once, so the call only drains the looper.
        waitUntil(() -> (int) ReflectionHelpers.getField(activity, "lineCount") >= before + lines.length);
    }

    /** All command lines the app wrote to the ESP32 over USB and that the device has not read yet. */
    protected List<String> deviceReceivesAll() {
        List<String> commands = new ArrayList<>();
        // Collects commands in the order the app wrote them and stops at the first null.
        for (String command = deviceReceives(); command != null; command = deviceReceives()) {
            commands.add(command);
        }
        return commands;
    }

    /** The next command line the app wrote to the ESP32 over USB, or null when none is waiting. */
    protected String deviceReceives() {
        try {
            InputStream in = shadowOf(usbConnection).getOutgoingDataStream();
            // An available() of 0 means nothing unread is waiting, so null is returned rather than
            // blocking on read().
            if (in.available() == 0) {
                return null;
            }
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                // Each byte becomes one char, so only single-byte ASCII commands come out intact.
                // The '\n' is dropped, but a preceding '\r' would be kept.
                line.append((char) c);
            }
            return line.toString();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
