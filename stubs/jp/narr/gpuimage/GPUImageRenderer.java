// Stand-in for the jp.narr.gpuimage library's preview renderer (a renderer is not rebuilt here):
// it draws nothing; a capture gives a blank frame of the view's size.
package jp.narr.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GPUImageRenderer implements GLSurfaceView.Renderer {
    public interface OnCaptureListener {
        void onCaptured(Bitmap bitmap);
    }

    private int width = 1;
    private int height = 1;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    /** The current frame. */
    public Bitmap capture() {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
}
