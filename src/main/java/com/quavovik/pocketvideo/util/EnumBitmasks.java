/*
 * Converts between a set of enum constants and an int whose bit n is set for the constant with
 * ordinal n.
 */
package com.quavovik.pocketvideo.util;

import java.util.EnumSet;

final class EnumBitmasks {

    public static <T extends Enum<T>> int toBitmask(EnumSet<T> enumSet) {
        int value = 0;
        for (T e : enumSet) {
            value += Math.pow(2, e.ordinal());
        }
        return value;
    }

    /**
     * Checks bits 0 to 30 and maps bit i to values[i]; mask 5 yields ordinals 0 and 2.
     */
    public static <T extends Enum<T>> EnumSet<T> fromBitmask(Class<T> enumType, T[] values, int bitmask) {
        EnumSet result = EnumSet.noneOf(enumType);
        for (int i = 0; i < 31; i++) {
            int factor = (int)Math.pow(2, i);
            if ((bitmask & factor) != 0) {
                result.add(values[i]);
            }
        }
        return result;
    }
}
