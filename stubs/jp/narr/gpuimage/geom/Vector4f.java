// Stand-in for the jp.narr.gpuimage library's 4-vector; saved inside project files, so it stays Serializable.
package jp.narr.gpuimage.geom;

import java.io.Serializable;

public class Vector4f implements Serializable {
    private static final long serialVersionUID = 1L;

    public float x, y, z, w;

    public void set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}
