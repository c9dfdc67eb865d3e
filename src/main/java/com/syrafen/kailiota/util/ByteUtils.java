/*
 * Converts byte and short arrays to two-digit hex text, computes XOR checksums over byte arrays,
 * and widens signed primitives to their unsigned values. Both hex methods mask each element,
 * left-pad it to two digits, append the separator, then trim the result.
 */
package com.syrafen.kailiota.util;

public class ByteUtils {
    public static String byteToHex(byte[] array) {
        return byteToHex(array, "");
    }

    public static String byteToHex(byte[] array, String separator) {
        String hv;
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < array.length; i++) {
            // The empty loop adds a leading zero to a single hex digit, so 11 becomes "0b".
            for (hv = Integer.toHexString(array[i] & 0xFF); hv.length() == 1; hv = "0" + hv) {
            }
            sb.append(hv);
            sb.append(separator);
        }
        // Trim removes a trailing separator only when it is whitespace, and the result is
        // upper-cased, so {11, 55} with " " gives "0B 37".
        return sb.toString().trim().toUpperCase();
    }

    public static String shortToHex(short[] array) {
        return shortToHex(array, "");
    }

    public static String shortToHex(short[] array, String separator) {
        String hv;
        if (array == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < array.length; i++) {
            for (hv = Integer.toHexString(array[i] & 0xFF); hv.length() == 1; hv = "0" + hv) {
            }
            sb.append(hv);
            sb.append(separator);
        }
        return sb.toString().trim();
    }

    public static void main(String[] str) {
        // Prints "01 03 0B 0F 17 37".
        byte[] demo = {1, 3, 11, 15, 23, 55};
        System.out.println(byteToHex(demo, " "));
    }

    public static byte getXor(byte[] data) throws Exception {
        if (data == null) {
            throw new Exception("data error");
        }
        // An empty array reaches data[0] and throws ArrayIndexOutOfBoundsException rather than the
        // checked Exception.
        if (data.length == 1) {
            return data[0];
        }
        byte result = (byte) (data[0] ^ data[1]);
        for (int i = 2; i < data.length; i++) {
            result = (byte) (result ^ data[i]);
        }
        return result;
    }

    // XOR of all bytes but the last one (a single byte is returned as is)
    public static byte getXorExceptLastOne(byte[] data) throws Exception {
        if (data == null) {
            throw new Exception("data error");
        }
        if (data.length == 1) {
            return data[0];
        }
        byte result = data[0];
        // With two bytes the loop never runs and data[0] is returned; {1, 2, 3} gives 1 ^ 2 = 3.
        for (int i = 1; i < data.length - 1; i++) {
            result = (byte) (result ^ data[i]);
        }
        return result;
    }

    public static int getUnsignedByte(byte data) {
        return data & 0xFF;
    }

    public static long getUnsignedInt(int data) {
        // Widening to long before masking turns the sign bit into an ordinary value bit, so -1
        // becomes 4294967295.
        return ((long) data) & 0xFFFFFFFFL;
    }

    public static int getUnsignedShort(short data) {
        return data & 0xFFFF;
    }
}
