/*
 * Stand-in for FTDI's D2xx device handle: an open adapter is a TCP stream to the bus on
 * localhost (see D2xxManager). The line settings have nothing to set on a stream.
 */
package com.ftdi.j2xx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class FT_Device {
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    FT_Device(Socket socket) throws IOException {
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
    }

    public boolean isOpen() {
        return !socket.isClosed();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** The number of bytes that can be read without blocking. */
    public int getQueueStatus() {
        try {
            return in.available();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Reads length bytes; returns how many arrived before the stream ended. */
    public int read(byte[] data, int length) {
        int count = 0;
        try {
            while (count < length) {
                int n = in.read(data, count, length - count);
                if (n < 0) {
                    break;
                }
                count += n;
            }
        } catch (IOException e) {
            // the count read so far is returned
        }
        return count;
    }

    public int write(byte[] data, int length) {
        try {
            out.write(data, 0, length);
            out.flush();
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    public boolean setBitMode(byte mask, byte mode) {
        return true;
    }

    public boolean setBaudRate(int baudRate) {
        return true;
    }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return true;
    }

    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return true;
    }

    public boolean setLatencyTimer(byte latency) {
        return true;
    }
}
