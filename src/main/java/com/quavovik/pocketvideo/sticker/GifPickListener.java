/*
 * Receives the chosen GIF settings, or null on cancel, plus a duration.
 */
package com.quavovik.pocketvideo.sticker;

import com.quavovik.pocketvideo.model.GifSettings;

public interface GifPickListener {

    void onGifPicked(GifSettings g, int duration);

}
