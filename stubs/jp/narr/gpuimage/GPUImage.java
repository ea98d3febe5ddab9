// Stand-in for the jp.narr.gpuimage library's GL texture image (a renderer is not rebuilt here):
// it keeps the bitmap's size and binds no texture.
package jp.narr.gpuimage;

import android.graphics.Bitmap;

public class GPUImage {
    private int width;
    private int height;

    public void setBitmap(Bitmap bitmap, boolean recycle) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        if (recycle) {
            bitmap.recycle();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Binds the texture. */
    public void bind() {
    }

    /** Unbinds the texture. */
    public void unbind() {
    }

    public void release() {
        width = 0;
        height = 0;
    }
}
