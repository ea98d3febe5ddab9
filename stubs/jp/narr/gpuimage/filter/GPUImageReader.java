// Stand-in for the jp.narr.gpuimage library's frame reader: each frame that reaches it goes to its listener.
package jp.narr.gpuimage.filter;

import java.nio.ByteBuffer;

import jp.narr.gpuimage.OnFrameReadyListener;

public class GPUImageReader extends GPUImageFilter {
    private OnFrameReadyListener listener;

    public void setOnFrameReadyListener(OnFrameReadyListener listener) {
        this.listener = listener;
    }

    @Override
    public void deliverFrame(ByteBuffer rgba, int width, int height) {
        if (listener != null) {
            listener.onFrameReady(rgba, width, height);
        }
    }
}
