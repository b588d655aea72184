package com.ralronor.s49ui;

/**
 * Builds and reads the Modbus RTU frames of the S49 bus. A frame is a String holding one byte per
 * char and ends with the Modbus CRC-16, low byte first. Chars read from the UART are sign-extended,
 * so every byte is taken as (c & 0xFF). The standard functions 0x03 and 0x06 are big-endian; the
 * S49 functions 0x64 to 0x68 are little-endian.
 */
public class ModbusUtils {

    private static final int FLOATING_ADDRESS = S49device.DEFAULT_SLAVE_ADDRESS;

    /**
     * Read holding registers: slave, function, register and count, big-endian.
     */
    public String createModbusQueryRTU(int slave, int function, int register, int count) {
        return frame(slave, function, register >> 8, register, count >> 8, count);
    }

    /**
     * Preset single register: slave, function, register and the low 16 bits of value, big-endian.
     */
    public String createModbusPresetRTU(int slave, int function, int register, int value) {
        return frame(slave, function, register >> 8, register, (value & 0xFFFF) >> 8, value);
    }

    public String createModbusQueryHardwareID(int mda) {
        return frame(mda, 0x64);
    }

    /**
     * Asks the floating devices whose hash is in the given column for their hardware ID.
     */
    public String createModbusQueryHardwareIDWithHash(int bof, int sendId, boolean resetBackoff, int hash) {
        return frame(FLOATING_ADDRESS, 0x65, bof, sendId, resetBackoff ? 1 : 0, hash);
    }

    /**
     * Gives the floating device with this 12-byte hardware ID the address newMda.
     */
    public String createModbusAssignFixedAddress(int newMda, byte[] id) {
        int[] bytes = new int[15];
        bytes[0] = FLOATING_ADDRESS;
        bytes[1] = 0x66;
        bytes[2] = newMda;
        for (int i = 0; i < 12; i++) {
            bytes[3 + i] = id[i];
        }
        return frame(bytes);
    }

    public String createModbusFirmwareInit(int mda, int imageId, int numBlocks) {
        return frame(mda, 0x67, imageId, imageId >> 8,
                numBlocks, numBlocks >> 8, numBlocks >> 16, numBlocks >> 24);
    }

    /**
     * One firmware block: the whole block is sent; size tells how many of its bytes are used.
     */
    public String createModbusFirmwareWrite(int mda, int imageId, int seq, int size, byte[] block) {
        int[] bytes = new int[9 + block.length];
        int[] head = {mda, 0x68, imageId, imageId >> 8, seq, seq >> 8, seq >> 16, seq >> 24, size};
        System.arraycopy(head, 0, bytes, 0, head.length);
        for (int i = 0; i < block.length; i++) {
            bytes[9 + i] = block[i];
        }
        return frame(bytes);
    }

    /**
     * The function byte of a frame, or 0 when the frame is too short to hold one.
     */
    public int getModbusFunctionFromResponseRTU(String buf) {
        return buf.length() > 1 ? buf.charAt(1) & 0xFF : 0;
    }

    public int getModbusSlaveAddressFromResponseRTU(String buf) {
        return buf.length() > 0 ? buf.charAt(0) & 0xFF : 0;
    }

    /**
     * True once the buffer holds the whole response its function calls for. A buffer whose
     * function is unknown is never complete.
     */
    public boolean checkCompleteModbusResponseRTU(String buf) {
        int length = expectedLength(buf);
        return length > 0 && buf.length() >= length;
    }

    /**
     * True when the CRC of every byte but the last two equals the last two, low byte first.
     */
    public boolean checkModbusCRCFromResponseRTU(String buf) {
        int n = buf.length() - 2;
        if (n < 1) {
            return false;
        }
        int crc = crc16(buf, n);
        return (buf.charAt(n) & 0xFF) == (crc & 0xFF) && (buf.charAt(n + 1) & 0xFF) == (crc >> 8);
    }

    /**
     * The data bytes of a response: the byte-counted data of 0x03 and 0x64 to 0x68, the four bytes
     * after the function of a 0x06 echo, or the code of an exception.
     */
    public byte[] getModbusDataFromResponseRTU(String buf) {
        int function = getModbusFunctionFromResponseRTU(buf);
        int start;
        int count;
        if ((function & 0x80) != 0) {
            start = 2;
            count = 1;
        } else if (function == 0x06) {
            start = 2;
            count = 4;
        } else {
            start = 3;
            count = buf.charAt(2) & 0xFF;
        }
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            data[i] = (byte) buf.charAt(start + i);
        }
        return data;
    }

    private int expectedLength(String buf) {
        int function = getModbusFunctionFromResponseRTU(buf);
        if (buf.length() < 2) {
            return 0;
        }
        if ((function & 0x80) != 0) {
            return 5;
        }
        if (function == 0x06) {
            return 8;
        }
        if (function == 0x03 || (function >= 0x64 && function <= 0x68)) {
            return buf.length() > 2 ? (buf.charAt(2) & 0xFF) + 5 : 0;
        }
        return 0;
    }

    private String frame(int... bytes) {
        StringBuilder sb = new StringBuilder(bytes.length + 2);
        for (int b : bytes) {
            sb.append((char) (b & 0xFF));
        }
        int crc = crc16(sb, sb.length());
        sb.append((char) (crc & 0xFF));
        sb.append((char) (crc >> 8));
        return sb.toString();
    }

    /**
     * Modbus CRC-16: start 0xFFFF, reflected polynomial 0xA001, over the first n bytes.
     */
    private static int crc16(CharSequence bytes, int n) {
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= bytes.charAt(i) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
