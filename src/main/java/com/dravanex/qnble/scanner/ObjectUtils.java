/*
 * Null-safe helpers for equality, hashing and toString; deepEquals compares arrays by content.
 */
package com.dravanex.qnble.scanner;

import java.util.Arrays;

class ObjectUtils {

    /**
     * Two nulls are equal and a single null is not. Arrays of the same primitive type are compared
     * element by element, and object arrays recursively through Arrays.deepEquals. Anything else,
     * including arrays of different types such as int[] against long[], falls back to equals.
     */
    static boolean deepEquals(Object a, Object b)
    {
        if ((a != null) && (b != null)) {
            if ((a instanceof Object[]) && (b instanceof Object[])) {
                return Arrays.deepEquals((Object[])a, (Object[])b);
            }
            if ((a instanceof boolean[]) && (b instanceof boolean[])) {
                return Arrays.equals((boolean[])a, (boolean[])b);
            }
            if ((a instanceof byte[]) && (b instanceof byte[])) {
                return Arrays.equals((byte[])a, (byte[])b);
            }
            if ((a instanceof char[]) && (b instanceof char[])) {
                return Arrays.equals((char[])a, (char[])b);
            }
            if ((a instanceof double[]) && (b instanceof double[])) {
                return Arrays.equals((double[])a, (double[])b);
            }
            if ((a instanceof float[]) && (b instanceof float[])) {
                return Arrays.equals((float[])a, (float[])b);
            }
            if ((a instanceof int[]) && (b instanceof int[])) {
                return Arrays.equals((int[])a, (int[])b);
            }
            if ((a instanceof long[]) && (b instanceof long[])) {
                return Arrays.equals((long[])a, (long[])b);
            }
            if ((a instanceof short[]) && (b instanceof short[])) {
                return Arrays.equals((short[])a, (short[])b);
            }
            return a.equals(b);
        }
        return a == b;
    }

    static boolean equalsNullable(Object a, Object b)
    {
        // Uses the same null rule as deepEquals, but arrays here compare by identity.
        return a == null ? b == null : a.equals(b);
    }

    static int hash(Object... values)
    {
        // Hashes the varargs array by content, so hash(a, b) equals Arrays.hashCode(new
        // Object[]{a, b}), and a null element hashes as 0.
        return Arrays.hashCode(values);
    }

    static String nullSafeToString(Object value)
    {
        if (value == null) {
            return "null";
        }
        return value.toString();
    }
}
