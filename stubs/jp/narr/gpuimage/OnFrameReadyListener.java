// Stand-in for the jp.narr.gpuimage library's frame callback: an RGBA frame and its size.
package jp.narr.gpuimage;

import java.nio.ByteBuffer;

public interface OnFrameReadyListener {
    void onFrameReady(ByteBuffer frame, int width, int height);
}
