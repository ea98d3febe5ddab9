// Stand-in for the jp.narr.gpuimage library's colour converter; the conversion is real:
// RGBA in, I420 (planar) or NV12 (semi-planar) out, BT.601 limited range.
package jp.narr.gpuimage.record;

import java.nio.ByteBuffer;

public class YUVConverter {
    private final int width;
    private final int height;

    public YUVConverter(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ByteBuffer convert(ByteBuffer rgba, boolean planar) {
        int frameSize = width * height;
        ByteBuffer out = ByteBuffer.allocateDirect(frameSize * 3 / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 4;
                int r = rgba.get(i) & 0xff, g = rgba.get(i + 1) & 0xff, b = rgba.get(i + 2) & 0xff;
                out.put(y * width + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if (y % 2 == 0 && x % 2 == 0) {
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    int c = (y / 2) * (width / 2) + x / 2;
                    if (planar) {
                        out.put(frameSize + c, u);
                        out.put(frameSize + frameSize / 4 + c, v);
                    } else {
                        out.put(frameSize + c * 2, u);
                        out.put(frameSize + c * 2 + 1, v);
                    }
                }
            }
        }
        return out;
    }
}
