/*
 * Receives the sticker a user tapped in a category's sticker grid.
 */
package com.quavovik.pocketvideo.sticker;

public interface StickerSelectListener {
    void onStickerClick(StickerInfo sticker);
}
