// Stand-in for the jp.narr.gpuimage library's preview pipeline (a renderer is not rebuilt here):
// it owns the decoders' input surfaces, the filter and the sizes, and its renderer draws nothing.
package jp.narr.gpuimage;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import jp.narr.gpuimage.filter.GPUImageFilter;

public class GPUImagePreview {
    private final GPUImageRenderer renderer = new GPUImageRenderer();
    private final Surface[] surfaces;
    private GPUImageFilter filter;
    private int shownSurface;
    private float aspectRatio;
    private int rotation;

    public GPUImagePreview(boolean twoSurfaces) {
        surfaces = new Surface[twoSurfaces ? 2 : 1];
    }

    public GLSurfaceView.Renderer getRenderer() {
        return renderer;
    }

    /** The video's aspect ratio, height over width. */
    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
    }

    /** Which input surface is shown. */
    public void setShownSurface(int surfaceIndex) {
        shownSurface = surfaceIndex;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** The input size: the surfaces are made for it. */
    public void setInputSize(int width, int height) {
        for (int i = 0; i < surfaces.length; i++) {
            if (surfaces[i] == null) {
                SurfaceTexture texture = new SurfaceTexture(i);
                texture.setDefaultBufferSize(width, height);
                surfaces[i] = new Surface(texture);
            }
        }
    }

    /** The view's size. */
    public void setViewSize(int width, int height) {
        renderer.onSurfaceChanged(null, width, height);
    }

    /** The input's rotation in degrees. */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public Surface[] getSurfaces() {
        return surfaces;
    }
}
