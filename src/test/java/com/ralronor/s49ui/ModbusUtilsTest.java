package com.ralronor.s49ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** The framing rules ModbusService rests on. */
public class ModbusUtilsTest {
    private final ModbusUtils utils = new ModbusUtils();

    private static String frame(int... bytes) {
        StringBuilder sb = new StringBuilder();
        for (int b : bytes) {
            sb.append((char) b);
        }
        return sb.toString();
    }

    private static int[] bytes(String frame) {
        int[] b = new int[frame.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = frame.charAt(i) & 0xFF;
        }
        return b;
    }

    @Test
    public void requestsCarryFieldsInTheirByteOrderAndTheCrcLowByteFirst() {
        assertArrayEquals(new int[] {1, 3, 0, 0, 0, 0x0A, 0xC5, 0xCD}, bytes(utils.createModbusQueryRTU(1, 3, 0, 10)));
        int[] preset = bytes(utils.createModbusPresetRTU(7, 6, 0x36, -2));
        assertArrayEquals(new int[] {7, 6, 0, 0x36, 0xFF, 0xFE}, Arrays.copyOf(preset, 6));
        assertArrayEquals(new int[] {246, 0x65, 2, 3, 1, 9}, Arrays.copyOf(bytes(utils.createModbusQueryHardwareIDWithHash(2, 3, true, 9)), 6));
        assertArrayEquals(new int[] {5, 0x67, 1, 0, 0x04, 0x03, 0x02, 0x01},
                Arrays.copyOf(bytes(utils.createModbusFirmwareInit(5, 1, 0x01020304)), 8));
        byte[] block = new byte[240];
        block[239] = (byte) 0x80;
        String write = utils.createModbusFirmwareWrite(5, 1, 258, 40, block);
        assertEquals(251, write.length());
        assertArrayEquals(new int[] {5, 0x68, 1, 0, 2, 1, 0, 0, 40}, Arrays.copyOf(bytes(write), 9));
        assertEquals(0x80, bytes(write)[248]);
        byte[] id = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, (byte) 0xFC};
        int[] assign = bytes(utils.createModbusAssignFixedAddress(12, id));
        assertEquals(17, assign.length);
        assertArrayEquals(new int[] {246, 0x66, 12, 1}, Arrays.copyOf(assign, 4));
        assertEquals(0xFC, assign[14]);
        assertTrue(utils.checkModbusCRCFromResponseRTU(write));
        assertTrue(utils.checkModbusCRCFromResponseRTU(utils.createModbusAssignFixedAddress(12, id)));
    }

    @Test
    public void crcCheckRejectsAnyChangedByte() {
        String good = frame(1, 3, 0, 0, 0, 0x0A, 0xC5, 0xCD);
        assertTrue(utils.checkModbusCRCFromResponseRTU(good));
        assertFalse(utils.checkModbusCRCFromResponseRTU(frame(1, 3, 0, 0, 0, 0x0B, 0xC5, 0xCD)));
        assertFalse(utils.checkModbusCRCFromResponseRTU(frame(1, 3, 0, 0, 0, 0x0A, 0xCD, 0xC5)));
        assertFalse(utils.checkModbusCRCFromResponseRTU(frame(1, 3)));
    }

    @Test
    public void completenessFollowsTheFunction() {
        assertFalse(utils.checkCompleteModbusResponseRTU(""));
        assertFalse(utils.checkCompleteModbusResponseRTU(frame(1, 3)));
        assertFalse(utils.checkCompleteModbusResponseRTU(frame(1, 3, 4, 0, 1, 0, 2, 0x11)));
        assertTrue(utils.checkCompleteModbusResponseRTU(frame(1, 3, 4, 0, 1, 0, 2, 0x11, 0x22)));
        assertFalse(utils.checkCompleteModbusResponseRTU(frame(1, 6, 0, 0x36, 0, 4, 0x11)));
        assertTrue(utils.checkCompleteModbusResponseRTU(utils.createModbusPresetRTU(1, 6, 0x36, 4)));
        assertFalse(utils.checkCompleteModbusResponseRTU(frame(1, 0x83, 2, 0x11)));
        assertTrue(utils.checkCompleteModbusResponseRTU(frame(1, 0x83, 2, 0x11, 0x22)));
        assertTrue(utils.checkCompleteModbusResponseRTU(frame(246, 0x66, 1, 3, 0x11, 0x22)));
        assertFalse(utils.checkCompleteModbusResponseRTU(frame(1, 0x10, 0, 1, 0, 2, 0x11, 0x22, 0x33, 0x44)));
    }

    @Test
    public void dataIsTheCountedBytesTheEchoOrTheExceptionCode() {
        assertArrayEquals(new byte[] {0, 1, (byte) 0xAB, 2}, utils.getModbusDataFromResponseRTU(frame(1, 3, 4, 0, 1, 0xAB, 2, 0, 0)));
        assertArrayEquals(new byte[] {0, 0x36, 0, 4}, utils.getModbusDataFromResponseRTU(utils.createModbusPresetRTU(1, 6, 0x36, 4)));
        assertArrayEquals(new byte[] {2}, utils.getModbusDataFromResponseRTU(frame(1, 0x83, 2, 0, 0)));
        assertArrayEquals(new byte[] {3}, utils.getModbusDataFromResponseRTU(frame(246, 0x66, 1, 3, 0, 0)));
        assertEquals(0, utils.getModbusFunctionFromResponseRTU(""));
        assertEquals(0, utils.getModbusSlaveAddressFromResponseRTU(""));
    }

    @Test
    public void signExtendedCharsFromTheUartReadAsBytes() {
        String sent = utils.createModbusQueryRTU(246, 3, 0x10, 1);
        StringBuilder received = new StringBuilder();
        for (char c : sent.toCharArray()) {
            received.append((char) (byte) c);
        }
        assertEquals('\uFFF6', received.charAt(0));
        assertEquals(246, utils.getModbusSlaveAddressFromResponseRTU(received.toString()));
        assertTrue(utils.checkModbusCRCFromResponseRTU(received.toString()));
        String reply = frame(246, 3, 2, 0x80, 0xF6);
        StringBuilder extended = new StringBuilder();
        for (char c : reply.toCharArray()) {
            extended.append((char) (byte) c);
        }
        extended.append("\u0000\u0000");
        assertTrue(utils.checkCompleteModbusResponseRTU(extended.toString()));
        assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0xF6}, utils.getModbusDataFromResponseRTU(extended.toString()));
        assertEquals(0x83, utils.getModbusFunctionFromResponseRTU("\u0001\uFF83"));
    }
}
