/*
 * Wraps one still image as an ImageDecoder: decodeStream decodes the whole stream with
 * BitmapFactory, and that single bitmap is then the only frame.
 */
package com.quavovik.pocketvideo.sticker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class BitmapSticker implements ImageDecoder {

    private Bitmap bitmap;

    @Override
    public int frameCount() {
        if(bitmap != null) return 1;
        return 0;
    }

    @Override
    public Bitmap getFrame(int i) {
        return bitmap;
    }

    @Override
    public boolean decodeStream(InputStream stream) {
        // A failed decode leaves bitmap null, so frameCount drops to 0 and getFrame returns null
        // for any index.
        bitmap = BitmapFactory.decodeStream(stream);
        return bitmap != null;
    }
}
