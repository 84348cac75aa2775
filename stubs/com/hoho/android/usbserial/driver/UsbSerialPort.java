// Replacement for the usb-serial-for-android library, which no registry here serves:
// a CDC-ACM serial port. Line coding and control lines go by class requests on the control
// interface, data by the bulk endpoints of the data interface.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class UsbSerialPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private static final int REQUEST_TYPE_CLASS_INTERFACE = UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_TIMEOUT_MS = 1000;

    private final UsbDevice device;
    private volatile UsbDeviceConnection connection;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private UsbRequest readRequest;
    private ByteBuffer readBuffer;
    private boolean readQueued;
    private boolean dtr;
    private boolean rts;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("Already open");
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
                controlInterface = usbInterface;
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && dataInterface == null) {
                dataInterface = usbInterface;
            }
        }
        if (dataInterface == null) {
            throw new IOException("No CDC data interface");
        }
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                readEndpoint = endpoint;
            } else {
                writeEndpoint = endpoint;
            }
        }
        if (readEndpoint == null || writeEndpoint == null) {
            throw new IOException("No bulk endpoints");
        }
        if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
            throw new IOException("Could not claim control interface");
        }
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("Could not claim data interface");
        }
        readRequest = new UsbRequest();
        if (!readRequest.initialize(connection, readEndpoint)) {
            throw new IOException("Could not initialize read request");
        }
        readBuffer = ByteBuffer.allocate(readEndpoint.getMaxPacketSize());
        this.connection = connection;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Nothing is checked here: the library throws IllegalArgumentException for a baud rate at
        // or below zero or an unknown stop-bit or parity code, and sends STOPBITS_1_5 as code 1,
        // where this stub sends 2.
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits
        };
        sendControl(SET_LINE_CODING, 0, lineCoding);
    }

    public void setDTR(boolean value) throws IOException {
        dtr = value;
        sendControl(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    public void setRTS(boolean value) throws IOException {
        rts = value;
        sendControl(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    /** Reads one packet from the device, or returns 0 when none came within the timeout. */
    public int read(byte[] dest, int timeoutMs) throws IOException {
        UsbDeviceConnection current = connection;
        if (current == null) {
            throw new IOException("Port closed");
        }
        if (!readQueued) {
            readBuffer.clear();
            if (!readRequest.queue(readBuffer, readBuffer.capacity())) {
                if (connection == null) {
                    return 0;
                }
                throw new IOException("Read request failed");
            }
            readQueued = true;
        }
        try {
            UsbRequest done = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? current.requestWait(timeoutMs)
                    : current.requestWait();
            if (done != readRequest) {
                return 0;
            }
        } catch (TimeoutException e) {
            return 0;
        }
        readQueued = false;
        int length = Math.min(readBuffer.position(), dest.length);
        readBuffer.flip();
        readBuffer.get(dest, 0, length);
        return length;
    }

    public int write(byte[] src, int timeoutMs) throws IOException {
        if (connection == null) {
            throw new IOException("Port closed");
        }
        int written = connection.bulkTransfer(writeEndpoint, src, src.length, timeoutMs);
        if (written < 0) {
            throw new IOException("Write failed");
        }
        return written;
    }

    public void close() throws IOException {
        UsbDeviceConnection current = connection;
        if (current == null) {
            throw new IOException("Already closed");
        }
        connection = null;
        readQueued = false;
        readRequest.close();
        if (controlInterface != null) {
            current.releaseInterface(controlInterface);
        }
        current.releaseInterface(dataInterface);
        current.close();
    }

    private void sendControl(int request, int value, byte[] data) throws IOException {
        if (connection == null) {
            throw new IOException("Port closed");
        }
        int index = controlInterface == null ? 0 : controlInterface.getId();
        int length = data == null ? 0 : data.length;
        if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, request, value, index, data, length, CONTROL_TIMEOUT_MS) < 0) {
            throw new IOException("Control request " + request + " failed");
        }
    }
}
