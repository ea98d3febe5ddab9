// Stand-in for the jp.narr.gpuimage library's 3-vector.
package jp.narr.gpuimage.geom;

public class Vector3f {
    public float x, y, z;

    public Vector3f() {
    }

    public Vector3f(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3f o) {
        set(o.x, o.y, o.z);
    }

    public void subtract(Vector3f o) {
        set(x - o.x, y - o.y, z - o.z);
    }

    public void scale(float s) {
        set(x * s, y * s, z * s);
    }
}
