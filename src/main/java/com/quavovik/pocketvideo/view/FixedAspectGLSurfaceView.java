package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.widget.LinearLayout;

import com.quavovik.pocketvideo.R;

import jp.narr.gpuimage.GPUImageRenderer;

/**
 * Layout holding a GLSurfaceView that is kept at a fixed aspect ratio
 */
public class FixedAspectGLSurfaceView extends LinearLayout {
    private GLSurfaceView glSurfaceView;
    /**
     * Called on the main thread with the frame captured by captureFrame.
     */
    private GPUImageRenderer.OnCaptureListener captureListener;
    private Handler handler = new Handler();
    private GPUImageRenderer filterRenderer;

    public FixedAspectGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_fixed_aspect_glsurface, this);
        glSurfaceView = (GLSurfaceView) findViewById(R.id.inside_preview);
    }

    /**
     * Reads the frame on the GL thread, where the renderer's context is current, then hands the
     * bitmap to the listener on the main thread. Does nothing until a GPUImageRenderer is set.
     */
    public void captureFrame() {
        if (filterRenderer == null) {
            return;
        }
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = filterRenderer.capture();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // captureListener is not checked here; it must be set before capturing.
                        captureListener.onCaptured(bitmap);
                    }
                });
            }
        });
    }

    public SurfaceHolder getHolder() {
        return glSurfaceView.getHolder();
    }

    /**
     * Fits the GL surface inside this layout at height = width * aspectRatio. E.g. 1000x1000 at
     * 0.5 gives 1000x500; 1000x400 at 0.5 gives 800x400. Needs a laid-out width, as getWidth is 0
     * before layout.
     */
    public void setAspectRatio(float aspectRatio) {
        int width = getWidth();
        int height = getHeight();
        int idealHeight = (int) (width * aspectRatio);
        // Already filling the layout at this ratio; a surface left narrower by an earlier ratio is
        // sized again.
        if (idealHeight == height && glSurfaceView.getWidth() == width) {
            return;
        }

        android.widget.LinearLayout.LayoutParams llp = (android.widget.LinearLayout.LayoutParams) glSurfaceView.getLayoutParams();
        if ((float) height / (float) width > aspectRatio) {
            llp.width = width;
            llp.height = idealHeight;
        } else {
            llp.width = (int) ((float) height / aspectRatio);
            llp.height = height;
        }
        glSurfaceView.setLayoutParams(llp);
    }

    public void setEGLContextClientVersion(int version) {
        glSurfaceView.setEGLContextClientVersion(version);
    }

    public void setEGLContextFactory(android.opengl.GLSurfaceView.EGLContextFactory eglContextFactory) {
        glSurfaceView.setEGLContextFactory(eglContextFactory);
    }

    public void setOnCaptureListener(GPUImageRenderer.OnCaptureListener captureListener) {
        this.captureListener = captureListener;
    }

    public void setRenderMode(int renderMode) {
        glSurfaceView.setRenderMode(renderMode);
    }

    public void setRenderer(android.opengl.GLSurfaceView.Renderer renderer) {
        // Only an exact GPUImageRenderer instance, not a subclass, is kept for frame capture.
        if (renderer != null && renderer.getClass() == GPUImageRenderer.class) {
            filterRenderer = (GPUImageRenderer) renderer;
        }
        glSurfaceView.setRenderer(renderer);

    }
}
