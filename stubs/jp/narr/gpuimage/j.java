// Stand-in for the jp.narr.gpuimage library's preview pipeline (a renderer is not rebuilt here):
// it owns the decoders' input surfaces, the filter and the sizes, and its renderer draws nothing.
package jp.narr.gpuimage;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import jp.narr.gpuimage.filter.GPUImageFilter;

public class j {
    private final e renderer = new e();
    private final Surface[] surfaces;
    private GPUImageFilter filter;
    private int shownSurface;
    private float aspectRatio;
    private int rotation;

    public j(boolean twoSurfaces) {
        surfaces = new Surface[twoSurfaces ? 2 : 1];
    }

    public GLSurfaceView.Renderer a() {
        return renderer;
    }

    /** The video's aspect ratio, height over width. */
    public void a(float ratio) {
        aspectRatio = ratio;
    }

    /** Which input surface is shown. */
    public void a(int surfaceIndex) {
        shownSurface = surfaceIndex;
    }

    public void a(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** The input size: the surfaces are made for it. */
    public void a(int width, int height) {
        for (int i = 0; i < surfaces.length; i++) {
            if (surfaces[i] == null) {
                SurfaceTexture texture = new SurfaceTexture(i);
                texture.setDefaultBufferSize(width, height);
                surfaces[i] = new Surface(texture);
            }
        }
    }

    /** The view's size. */
    public void b(int width, int height) {
        renderer.onSurfaceChanged(null, width, height);
    }

    /** The input's rotation in degrees. */
    public void b(int rotation) {
        this.rotation = rotation;
    }

    public Surface[] b() {
        return surfaces;
    }
}
