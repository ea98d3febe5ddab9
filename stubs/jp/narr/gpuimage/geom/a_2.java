// Stand-in for the jp.narr.gpuimage library's 3-vector (its fields a, b, c are x, y, z).
package jp.narr.gpuimage.geom;

public class a_2 {
    public float a, b, c;

    public a_2() {
    }

    public a_2(float a, float b, float c) {
        a(a, b, c);
    }

    public void a(float a, float b, float c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public void a(a_2 o) {
        a(o.a, o.b, o.c);
    }

    public void b(a_2 o) {
        a(a - o.a, b - o.b, c - o.c);
    }

    public void a(float s) {
        a(a * s, b * s, c * s);
    }
}
