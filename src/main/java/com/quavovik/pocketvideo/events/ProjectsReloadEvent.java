/*
 * Fieldless marker event; a receiver can only tell it apart by its type.
 */
package com.quavovik.pocketvideo.events;

public class ProjectsReloadEvent {
    public ProjectsReloadEvent() {
    }
}
