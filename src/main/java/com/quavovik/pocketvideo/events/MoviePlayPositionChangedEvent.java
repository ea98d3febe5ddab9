package com.quavovik.pocketvideo.events;

/**
 * The playback position in milliseconds, posted while a movie plays.
 */
public class MoviePlayPositionChangedEvent {
    /**
     * Set once by the constructor; receivers read the field directly.
     */
    public long value;

    public MoviePlayPositionChangedEvent(long value) {
        this.value = value;
    }
}
