/*
 * Receives clip reorder and removal requests by adapter position.
 */
package com.quavovik.pocketvideo.movie_editor;

public interface ClipListListener {
    void moveItem(int source, int target);
    void removeItem(int position);
}
