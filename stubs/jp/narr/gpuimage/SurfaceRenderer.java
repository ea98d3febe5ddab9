// Stand-in for the jp.narr.gpuimage library's off-screen renderer (a renderer is not rebuilt here):
// it gives the decoder a surface and, for each frame rendered, hands a blank RGBA frame of the
// output size down the filter chain.
package jp.narr.gpuimage;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.nio.ByteBuffer;

import jp.narr.gpuimage.filter.GPUImageFilter;

public class SurfaceRenderer {
    private final int width;
    private final int height;
    private GPUImageFilter filter;

    public SurfaceRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Surface createSurface(GPUImageFilter filter, int rotation, SurfaceTexture.OnFrameAvailableListener listener) {
        this.filter = filter;
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setOnFrameAvailableListener(listener);
        return new Surface(texture);
    }

    public void setAspectRatio(float ratio) {
    }

    public void render() {
        if (filter != null) {
            filter.deliverFrame(ByteBuffer.allocateDirect(width * height * 4), width, height);
        }
    }
}
