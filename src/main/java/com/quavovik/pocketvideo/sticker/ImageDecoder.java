/*
 * Contract for decoders that read an image stream into indexed bitmap frames.
 */
package com.quavovik.pocketvideo.sticker;

import android.graphics.Bitmap;

import java.io.InputStream;

public interface ImageDecoder {
    boolean decodeStream(InputStream inStream);
    int frameCount();
    Bitmap getFrame(int idx);
}
