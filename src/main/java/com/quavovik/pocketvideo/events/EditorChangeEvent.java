/*
 * Empty marker event with no fields or methods; only its type matters.
 */
package com.quavovik.pocketvideo.events;

public class EditorChangeEvent {
    public EditorChangeEvent() {
    }
}
