/*
 * Empty marker event with no fields; its type alone carries the signal.
 */
package com.quavovik.pocketvideo.events;

public class AudioPermissionEvent {
    public AudioPermissionEvent() {
    }
}
