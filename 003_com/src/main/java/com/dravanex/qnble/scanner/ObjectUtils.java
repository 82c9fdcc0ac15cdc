/*
 * Static helpers for equality, hashing and string conversion that accept null arguments.
 */
package com.dravanex.qnble.scanner;

import java.util.Arrays;

class ObjectUtils {
    /**
     * Compares arrays by content when both are arrays of the same element type, and otherwise
     * calls a.equals(b). For example, int[]{1,2} and int[]{1,2} give true. An int[] against a
     * long[] falls to equals, which for arrays is identity, so the result is false. If either
     * argument is null, the result is true only when both are null.
     */
    static boolean deepEquals(Object a, Object b) {
        if (a != null && b != null) {
            if (a instanceof Object[] && b instanceof Object[]) {
                return Arrays.deepEquals((Object[]) a, (Object[]) b);
            } else if (a instanceof boolean[] && b instanceof boolean[]) {
                return Arrays.equals((boolean[]) a, (boolean[]) b);
            } else if (a instanceof byte[] && b instanceof byte[]) {
                return Arrays.equals((byte[]) a, (byte[]) b);
            } else if (a instanceof char[] && b instanceof char[]) {
                return Arrays.equals((char[]) a, (char[]) b);
            } else if (a instanceof double[] && b instanceof double[]) {
                return Arrays.equals((double[]) a, (double[]) b);
            } else if (a instanceof float[] && b instanceof float[]) {
                return Arrays.equals((float[]) a, (float[]) b);
            } else if (a instanceof int[] && b instanceof int[]) {
                return Arrays.equals((int[]) a, (int[]) b);
            } else if (a instanceof long[] && b instanceof long[]) {
                return Arrays.equals((long[]) a, (long[]) b);
            } else {
                return a instanceof short[] && b instanceof short[] ? Arrays.equals((short[]) a, (short[]) b) : a.equals(b);
            }
        } else {
            return a == b;
        }
    }

    static boolean equalsNullSafe(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Hashes the values in order through Arrays.hashCode, with null elements counting as zero.
     */
    static int hashAll(Object... values) {
        return Arrays.hashCode(values);
    }

    static String toStringNullSafe(Object value) {
        return value == null ? "null" : value.toString();
    }
}
