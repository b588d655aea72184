/*
 * Stand-in for FTDI's D2xx USB-serial driver (a device driver that can't be had here).
 * The RS-485 bus behind the adapter is a TCP stream on this machine: the system property
 * d2xx.port names a port on localhost, and whatever listens there plays the S49 devices.
 */
package com.ftdi.j2xx;

import android.content.Context;

import java.io.IOException;
import java.net.Socket;

public class D2xxManager {
    public static final short FT_FLOW_NONE = 0x0000;
    public static final short FT_FLOW_RTS_CTS = 0x0100;
    public static final short FT_FLOW_DTR_DSR = 0x0200;
    public static final short FT_FLOW_XON_XOFF = 0x0400;

    private static D2xxManager instance;

    public static class D2xxException extends IOException {
        public D2xxException(String message) {
            super(message);
        }
    }

    private D2xxManager() {
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    /** One adapter while d2xx.port is set, else none. */
    public int createDeviceInfoList(Context context) {
        return System.getProperty("d2xx.port") != null ? 1 : 0;
    }

    public boolean setVIDPID(int vendorId, int productId) {
        return true;
    }

    /** Connects to the bus on localhost:d2xx.port; null when nothing listens there. */
    public FT_Device openByIndex(Context context, int index) {
        String port = System.getProperty("d2xx.port");
        if (port == null || index != 0) {
            return null;
        }
        try {
            return new FT_Device(new Socket("localhost", Integer.parseInt(port)));
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }
}
