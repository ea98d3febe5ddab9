/*
 * A list cell that can refuse dragging and hide while dragged.
 */
package com.quavovik.pocketvideo.movie_editor;

public interface DraggableClip {
    boolean isDraggable();
    void hide();
    void show();
}
