/*
 * Maps each blend mode to a fixed integer code and back; fromIntValue scans all constants and
 * returns null for a code that no constant carries, such as 10 or -1.
 */
package com.quavovik.pocketvideo.model;

/**
 * Represents the different modes for blending effects.
 */
public enum BlendMode {

    BLEND_NORMAL(0),
    BLEND_SCREEN(1),
    BLEND_COMPOSITE(2),
    BLEND_REVERSE(3),
    BLEND_ADD(4),
    BLEND_MULTIPLY(5),
    BLEND_MULTIPLY_ALPHA(6),
    BLEND_MINUS(7),
    BLEND_MINUS_ALPHA(8),
    BLEND_MAX(9);

    /**
     * Each constant's code equals its declaration position, 0 through 9.
     */
    private int intValue;

    BlendMode(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static BlendMode fromIntValue(int v) {
        for (BlendMode b : BlendMode.values()) {
            if (b.getIntValue() == v) {
                return b;
            }
        }
        return null;
    }

}
