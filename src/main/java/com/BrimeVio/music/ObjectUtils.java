/*
 * A static helper that compares two values, treating two nulls as equal and matching Object arrays
 * element by element, nested arrays included.
 */
package com.BrimeVio.music;

import java.util.Arrays;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality; arrays are compared by their contents.
     */
    static boolean isEqual(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Object[] && b instanceof Object[]) {
            return Arrays.deepEquals((Object[]) a, (Object[]) b);
        }
        return a.equals(b);
    }
}
