/* Replaces the com.clj.fastble BLE library, which no registry here serves: only what BleToolsWXMosdule calls. */
package com.clj.fastble.utils;

public class HexUtil {

    /** The bytes as two lower-case hex digits each, with a space between bytes when addSpace. */
    public static String formatHexString(byte[] data, boolean addSpace) {
        // Only null gives null here, so an empty array gives an empty string, while FastBle
        // returns null for an empty array too.
        if (data == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            if (addSpace && hex.length() > 0) {
                hex.append(' ');
            }
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The bytes that pairs of hex digits spell; null for no digits. */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.isEmpty()) {
            return null;
        }
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
