/*
 * Hex encoding of byte arrays and a null-or-empty check.
 */
package com.tencent.remote.wup.utils;

public final class StringUtils {
    private StringUtils() {
    }

    /** Lower-case hex of the bytes; "" for null. */
    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // Formats the byte as unsigned, so -1 gives "ff" and 10 gives "0a".
                hex.append(String.format("%02x", b));
            }
        }
        return hex.toString();
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
