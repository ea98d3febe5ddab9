/*
 * Callback that receives the song the user confirms in the music library.
 */
package com.quavovik.pocketvideo.movie_editor;

import com.quavovik.pocketvideo.model.DPSongInfo;

public interface OnSongInfoSelectedListener {
    public void onSongInfoSelected(DPSongInfo songInfo);
}
