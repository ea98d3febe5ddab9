/*
 * Holds one shared maximum duration of 30000 milliseconds, which is thirty seconds.
 */
package com.quavovik.pocketvideo.util;

public class TimeLimits {

    public static long MAX_DURATION_MS = 30000;
}
