/*
 * Byte conversions for the ring's packets.
 */
package com.lm.sdk.utils;

public class DataCovertUtils {

    /**
     * Four bytes, lowest first, to an int: {0x10, 0x27, 0, 0} gives 10000.
     */
    public static int byteArray2LittleInt(byte[] bytes) {
        return (bytes[0] & 0xFF)
                | ((bytes[1] & 0xFF) << 8)
                | ((bytes[2] & 0xFF) << 16)
                | ((bytes[3] & 0xFF) << 24);
    }
}
