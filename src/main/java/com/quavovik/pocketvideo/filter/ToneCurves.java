package com.quavovik.pocketvideo.filter;

/**
 * The tone curves the filters apply, one 256-entry table per channel.
 */
public class ToneCurves {

    public static class ToneCurveData {
        public int[] red;
        public int[] green;
        public int[] blue;
    }

    /** A gentle S-curve on every channel: shadows darker, highlights brighter. */
    public static final ToneCurveData preset = new ToneCurveData();

    static {
        int[] curve = new int[256];
        for (int i = 0; i < 256; i++) {
            double x = i / 255.0;
            // At x = 0 and x = 1 the sine term is 0, so black and white stay at 0 and 255. The
            // clamp keeps every other entry within 0..255.
            double s = x + 0.3 * Math.sin(2 * Math.PI * (x - 0.5)) / (2 * Math.PI);
            curve[i] = (int) Math.round(255 * Math.min(1, Math.max(0, s)));
        }
        // All three channels share one array, so changing one entry changes all three.
        preset.red = curve;
        preset.green = curve;
        preset.blue = curve;
    }
}
