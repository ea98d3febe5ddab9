package com.quavovik.pocketvideo.events;

/**
 * Mutable holder for a single long time value passed with an event.
 */
public class TimeValue {
    public long value;

    public TimeValue(long value) {
        this.value = value;
    }
}
