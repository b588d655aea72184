/*
 * Runs a set of S49 devices behind a loopback TCP socket. Each accepted connection gets its own
 * thread, which reads request frames, drops any with a bad CRC, records the rest in frames and
 * writes back a reply built from the addressed Device's registers. Requests are sized by function
 * code alone, so requestLength must match what the app sends. 0x65 and 0x66 are routed to the
 * device at 246 rather than by address. Tests read frames and change devices from their own thread
 * while the link threads run, hence the concurrent collections and volatile fields.
 */
package com.ralronor.s49ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small RS-485 bus of S49 devices on a loopback port, answering the frames the FTDI stand-in
 * carries as ../shared/STANDINS.md fixes them. Each device holds a 174-register image.
 */
final class FakeBus implements AutoCloseable {

    /**
     * Holds the register image, hash and 12-byte id of one device. Address and the two flags are
     * volatile because both the test thread and the link threads touch them.
     */
    static final class Device {
        volatile int address;
        /**
         * Register numbers from requests index this array directly, so requests must stay below
         * register 174.
         */
        final int[] registers = new int[174];
        final int hash;
        final byte[] id = new byte[12];
        volatile boolean silent;
        /** Answers a query by hash column with too few bytes. */
        volatile boolean shortHashReply;

        /**
         * Registers 6 to 13 hold the tag two characters each, the first in the high byte and 0
         * past the end, so "Oven" gives 0x4F76, 0x656E and then zeros. Register 16 mirrors the
         * address, and register 57 holds the temperature in tenths.
         */
        Device(int address, String tag, int tenthsDegrees, int hash) {
            this.address = address;
            this.hash = hash;
            registers[16] = address;
            registers[22] = 150;
            registers[24] = 20;
            registers[25] = 20;
            registers[49] = 246;
            registers[50] = 400;
            registers[57] = tenthsDegrees;
            for (int i = 0; i < 8; i++) {
                int hi = 2 * i < tag.length() ? tag.charAt(2 * i) : 0;
                int lo = 2 * i + 1 < tag.length() ? tag.charAt(2 * i + 1) : 0;
                registers[6 + i] = hi << 8 | lo;
            }
            // Id byte i is 0xA0 + hash + i, so hash 1 gives 0xA1 to 0xAC. A 0x66 frame has to
            // carry exactly these bytes to match.
            for (int i = 0; i < 12; i++) {
                id[i] = (byte) (0xA0 + hash + i);
            }
        }
    }

    /**
     * Devices are keyed by their current address, and an assign moves a device to its new key.
     */
    final Map<Integer, Device> devices = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list lets tests iterate while link threads append.
     */
    final List<int[]> frames = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    FakeBus(Device... initial) throws IOException {
        for (Device d : initial) {
            devices.put(d.address, d);
        }
        // Port 0 picks a free port, which port() reports. The socket listens on loopback only,
        // with a backlog of 1.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "fake-bus");
        // Daemon threads do not keep the JVM alive after the tests.
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return server.getLocalPort();
    }

    /** Frames received with function f, in order. */
    List<int[]> framesOf(int function) {
        List<int[]> list = new ArrayList<>();
        for (int[] f : frames) {
            if (f[1] == function) {
                list.add(f);
            }
        }
        return list;
    }

    /** Whether a 0x06 write of value to register reached the given address. */
    boolean wrote(int address, int register, int value) {
        for (int[] f : framesOf(0x06)) {
            // Register and value are read big-endian from bytes 2–3 and 4–5, the layout
            // createModbusPresetRTU writes. Address 0 matches only broadcast writes.
            if (f[0] == address && (f[2] << 8 | f[3]) == register && (f[4] << 8 | f[5]) == value) {
                return true;
            }
        }
        return false;
    }

    private void serve() {
        try {
            while (true) {
                // Each connection gets its own thread, so a reconnect after a link closes is
                // served too. accept throws once close() shuts the socket, which ends this loop.
                Socket socket = server.accept();
                Thread t = new Thread(() -> answer(socket), "fake-bus-link");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
            // bus closed
        }
    }

    private void answer(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            int[] head = new int[2];
            while (true) {
                // Once the peer closes, read returns -1 for both bytes, so checking head[1] alone
                // catches an end after zero or one byte.
                head[0] = in.read();
                head[1] = in.read();
                if (head[1] < 0) {
                    return;
                }
                // The length comes from the function byte alone. 0x68 is a fixed 251 bytes: a
                // 9-byte head, 240 data bytes and the CRC. 0x03 and 0x06 fall under the default of
                // 8.
                int length = requestLength(head[1]);
                int[] frame = new int[length];
                frame[0] = head[0];
                frame[1] = head[1];
                // A stream that ends early leaves -1 entries, which the CRC comparison rejects
                // because a CRC is never negative.
                for (int i = 2; i < length; i++) {
                    frame[i] = in.read();
                }
                // A frame with a bad CRC is neither recorded nor answered.
                if (crc(frame, length - 2) != (frame[length - 2] | frame[length - 1] << 8)) {
                    continue;
                }
                frames.add(frame);
                int[] reply = reply(frame);
                if (reply != null) {
                    byte[] bytes = new byte[reply.length + 2];
                    int c = crc(reply, reply.length);
                    for (int i = 0; i < reply.length; i++) {
                        bytes[i] = (byte) reply[i];
                    }
                    // The CRC is appended low byte first, the same order the app's frames use.
                    bytes[reply.length] = (byte) c;
                    bytes[reply.length + 1] = (byte) (c >> 8);
                    out.write(bytes);
                    out.flush();
                }
            }
        } catch (IOException closed) {
            // link closed
        }
    }

    private static int requestLength(int function) {
        switch (function) {
            case 0x64: return 4;
            case 0x65: return 8;
            case 0x66: return 17;
            case 0x67: return 10;
            case 0x68: return 251;
            default: return 8;
        }
    }

    private int[] reply(int[] f) {
        int function = f[1];
        // A broadcast write to address 0 sets the register on every device and gets no reply.
        if (function == 0x06 && f[0] == 0) {
            for (Device d : devices.values()) {
                d.registers[f[2] << 8 | f[3]] = f[4] << 8 | f[5];
            }
            return null;
        }
        Device d = devices.get(f[0]);
        // These functions go to address 246, so the device is chosen by hash column or id rather
        // than by address.
        if (function == 0x65 || function == 0x66) {
            d = floatingFor(f);
        }
        // Nothing is written back for an unknown address, a device that does not match, or a
        // silent device.
        if (d == null || d.silent) {
            return null;
        }
        switch (function) {
            case 0x03: {
                int reg = f[2] << 8 | f[3];
                int count = f[4] << 8 | f[5];
                int[] r = new int[3 + 2 * count];
                r[0] = d.address;
                r[1] = 3;
                // The byte count is 2 per register, and each value goes out big-endian.
                r[2] = 2 * count;
                for (int i = 0; i < count; i++) {
                    r[3 + 2 * i] = d.registers[reg + i] >> 8 & 0xFF;
                    r[4 + 2 * i] = d.registers[reg + i] & 0xFF;
                }
                return r;
            }
            case 0x06:
                d.registers[f[2] << 8 | f[3]] = f[4] << 8 | f[5];
                return new int[] {f[0], 6, f[2], f[3], f[4], f[5]};
            case 0x64:
                // The count of 14 covers the hash, a zero and the 12 id bytes, which start at
                // index 5.
                return withId(d, new int[] {d.address, 0x64, 14, d.hash, 0}, 5);
            case 0x65:
                if (d.shortHashReply) {
                    // This reply has a consistent count and length but only two data bytes, to
                    // test how the app handles a too-short hash reply.
                    return new int[] {246, 0x65, 2, f[2], f[3]};
                }
                // The count of 16 covers the four echoed request bytes plus the 12 id bytes, which
                // start at index 7.
                return withId(d, new int[] {246, 0x65, 16, f[2], f[3], f[4], f[5]}, 7);
            case 0x66:
                // The device moves from 246 to its new address, both in the map and in register
                // 16, and the reply confirms the new address.
                devices.remove(246);
                d.address = f[2];
                d.registers[16] = f[2];
                devices.put(d.address, d);
                return new int[] {246, 0x66, 1, f[2]};
            case 0x67:
                // Echoes the image id and block count bytes as the acknowledgement; 0x68 does the
                // same with the sequence bytes.
                return new int[] {f[0], 0x67, 6, f[2], f[3], f[4], f[5], f[6], f[7]};
            case 0x68:
                return new int[] {f[0], 0x68, 6, f[2], f[3], f[4], f[5], f[6], f[7]};
            default:
                // Any other function gets an exception reply: the function with its high bit set,
                // and code 1.
                return new int[] {f[0], function | 0x80, 1};
        }
    }

    /** The floating device a 0x65 query (by hash column) or 0x66 assign (by id) is meant for. */
    private Device floatingFor(int[] f) {
        Device d = devices.get(246);
        if (d == null) {
            return null;
        }
        if (f[1] == 0x65) {
            // A 0x65 frame carries the hash column in byte 5, and only a device in that column
            // answers.
            return d.hash == f[5] ? d : null;
        }
        // A 0x66 frame carries the 12 id bytes from byte 3, and any mismatch means the assign is
        // meant for another device.
        for (int i = 0; i < 12; i++) {
            if ((d.id[i] & 0xFF) != f[3 + i]) {
                return null;
            }
        }
        return d;
    }

    /**
     * Copies head and then puts the id at index at. Callers pass at equal to head.length, so the
     * id follows with no gap.
     */
    private static int[] withId(Device d, int[] head, int at) {
        int[] r = new int[head.length + 12];
        System.arraycopy(head, 0, r, 0, head.length);
        for (int i = 0; i < 12; i++) {
            r[at + i] = d.id[i] & 0xFF;
        }
        return r;
    }

    /**
     * Computes the same Modbus CRC-16 as ModbusUtils, over ints. It is used both to check requests
     * and to sign replies.
     */
    static int crc(int[] bytes, int n) {
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * Closing the server ends the accept loop. Links already open keep running until their peer
     * closes.
     */
    @Override
    public void close() throws IOException {
        server.close();
    }
}
