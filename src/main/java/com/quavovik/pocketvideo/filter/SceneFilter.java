package com.quavovik.pocketvideo.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.quavovik.pocketvideo.sticker.DPDecoration;

/**
 * Passes the scene's frame through and draws the scene's stickers and text over it as they stand
 * at the current time of the clip.
 */
public class SceneFilter extends jp.narr.gpuimage.filter.GPUImageFilter {
    private final DPDecoration decoration;
    private final long clipDurationMs;
    private final Bitmap overlay;
    private final boolean singleSurface;
    private boolean previewMode;

    public SceneFilter(DPDecoration decoration, long clipDurationMs, Bitmap overlay, boolean singleSurface) {
        this.decoration = decoration;
        this.clipDurationMs = clipDurationMs;
        this.overlay = overlay;
        this.singleSurface = singleSurface;
    }

    /** The decoder's presentation time in microseconds. */
    public void setTime(long timeUs) {
        // Without a decoration there is nothing to draw, so the time is ignored.
        if (decoration != null) {
            // Dividing by 1000 turns the time into milliseconds, the unit clipDurationMs is in.
            decoration.updateTime(timeUs / 1000, clipDurationMs);
        }
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    @Override
    protected void onDrawArraysPre() {
        if (decoration == null) {
            return;
        }
        // The stickers reuse the frame program's vertex attributes, so their locations are looked
        // up from that program on each draw.
        int position = GLES20.glGetAttribLocation(getProgram(), "position");
        int textureCoordinate = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate");
        for (int i = 0; i < decoration.getStickerCount(); i++) {
            decoration.drawSticker(i, position, textureCoordinate, 1f);
        }
    }
}
