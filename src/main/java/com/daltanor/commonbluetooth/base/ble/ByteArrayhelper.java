package com.daltanor.commonbluetooth.base.ble;

/**
 * Hex dumps of byte arrays for logging.
 */
public class ByteArrayhelper {

    /**
     * Space-separated, e.g. {0x05, 0x31} -> "05 31". Null gives "null".
     */
    public static String toString(byte[] data) {
        if (data == null) return "null";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) builder.append(' ');
            builder.append(String.format("%02X", data[i]));
        }
        return builder.toString();
    }

    /**
     * Without separators, e.g. {0x0F, 0x34, 0x01} -> "0F3401". Null gives "null".
     */
    public static String toStringFlat(byte[] data) {
        if (data == null) return "null";
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
