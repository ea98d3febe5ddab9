/*
 * Decodes a WebP image into bitmaps using a native library loaded when the class initializes.
 * decodeStream reads the whole stream into memory and opens a native handle that reports size and
 * frame count. It then fills one ARGB_8888 bitmap per frame in order and releases the handle.
 * frames starts empty, so frameCount returns 0 before any decode and after init fails.
 */
package com.quavovik.pocketvideo.sticker;

import android.graphics.Bitmap;

import com.quavovik.pocketvideo.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebPDecoder implements ImageDecoder {
    private Bitmap[] frames = new Bitmap[0];

    private byte[] readAllBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream ret = new ByteArrayOutputStream();
        int bytesRead;
        byte[] bytes = new byte[1024];
        // read returns -1 only at end of stream, so the loop copies every chunk until then.
        while ((bytesRead = stream.read(bytes)) >= 0) {
            ret.write(bytes, 0, bytesRead);
        }

        return ret.toByteArray();
    }

    @Override
    public int frameCount() {
        return frames.length;
    }

    @Override
    public Bitmap getFrame(int index) {
        return frames[index];
    }

    @Override
    public boolean decodeStream(InputStream stream) {
        byte[] bytes;
        try {
            bytes = readAllBytes(stream);
        } catch (IOException e) {
            Logger.info(this, "read webp file failed");
            return false;
        }

        int[] width = new int[1];
        int[] height = new int[1];
        int[] frameNum = new int[1];
        // Width, height and frame count come back through one-element arrays; a zero handle means
        // the data was rejected.
        nativeHandle = nativeInit(bytes, bytes.length, width, height, frameNum);
        if (nativeHandle == 0) {
            Logger.info(this, "webp file could not be decoded");
            return false;
        }
        int w = width[0];
        int h = height[0];

        frames = new Bitmap[frameNum[0]];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Frames are decoded in sequence into bitmaps allocated at the size init reported. A
            // failure releases the handle and returns false.
            if (!nativeDecodeNextFrame(nativeHandle, frames[i])) {
                releaseNative();
                return false;
            }
        }

        releaseNative();

        return true;
    }

    private long nativeHandle = 0;

    private native long nativeInit(byte[] bytes, int size, int[] outWidth, int[] outHeight, int[] outFrameNum);
    private native boolean nativeDecodeNextFrame(long handle, Bitmap bitmap); //bitmap must be alloced at first.
    private native boolean nativeRelease(long handle);

    private void releaseNative() {
        nativeRelease(nativeHandle);
    }

    static {
        // Runs once when the class loads, before any native method can be called.
        System.loadLibrary("pvwebp");
    }
}
