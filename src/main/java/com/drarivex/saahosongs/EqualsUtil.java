package com.drarivex.saahosongs;

/**
 * Null-safe equality for comparing fields.
 */
final class EqualsUtil {
    private EqualsUtil() {
    }

    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
