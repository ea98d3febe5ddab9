// Stand-in for the jp.narr.gpuimage library's 4x4 matrix (the library is not served by any registry).
// Real maths: row-major, the translation in the fourth column; scale and multiply act on the right,
// translate on the left.
package jp.narr.gpuimage.geom;

public class Matrix4f {
    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;
    public float m30, m31, m32, m33;

    public Matrix4f() {
        setIdentity();
    }

    public void setIdentity() {
        set(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
    }

    public void set(Matrix4f m) {
        set(m.get());
    }

    /** Multiplies by m on the right. */
    public void multiply(Matrix4f m) {
        float[] l = get(), r = m.get(), out = new float[16];
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                for (int k = 0; k < 4; k++)
                    out[row * 4 + col] += l[row * 4 + k] * r[k * 4 + col];
        set(out);
    }

    /** Sets this to the inverse of m (the affine inverse: the last row stays 0 0 0 1). */
    public void setInverse(Matrix4f m) {
        float[] s = m.get();
        float a = s[0], b = s[1], c = s[2], d = s[4], e = s[5], f = s[6], g = s[8], h = s[9], i = s[10];
        float det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
        float[] inv = {
            (e * i - f * h) / det, (c * h - b * i) / det, (b * f - c * e) / det, 0,
            (f * g - d * i) / det, (a * i - c * g) / det, (c * d - a * f) / det, 0,
            (d * h - e * g) / det, (b * g - a * h) / det, (a * e - b * d) / det, 0,
            0, 0, 0, 1};
        for (int row = 0; row < 3; row++)
            inv[row * 4 + 3] = -(inv[row * 4] * s[3] + inv[row * 4 + 1] * s[7] + inv[row * 4 + 2] * s[11]);
        set(inv);
    }

    /** Translates after what this matrix does already, so the offset itself is not scaled. */
    public void translate(float x, float y, float z) {
        Matrix4f t = new Matrix4f();
        t.m03 = x;
        t.m13 = y;
        t.m23 = z;
        t.multiply(this);
        set(t);
    }

    public void scale(float x, float y, float z) {
        Matrix4f s = new Matrix4f();
        s.m00 = x;
        s.m11 = y;
        s.m22 = z;
        multiply(s);
    }

    /** Sets a rotation about Z by the given radians. */
    public void setRotationZ(float radians) {
        setIdentity();
        float cos = (float) Math.cos(radians), sin = (float) Math.sin(radians);
        m00 = cos;
        m01 = -sin;
        m10 = sin;
        m11 = cos;
    }

    /** Transforms the point p (w = 1) in place. */
    public void transform(Vector3f p) {
        float x = p.x, y = p.y, z = p.z;
        p.set(m00 * x + m01 * y + m02 * z + m03, m10 * x + m11 * y + m12 * z + m13, m20 * x + m21 * y + m22 * z + m23);
    }

    /** Transforms in into out. */
    public void transform(Vector4f in, Vector4f out) {
        float x = in.x, y = in.y, z = in.z, w = in.w;
        out.set(m00 * x + m01 * y + m02 * z + m03 * w, m10 * x + m11 * y + m12 * z + m13 * w,
            m20 * x + m21 * y + m22 * z + m23 * w, m30 * x + m31 * y + m32 * z + m33 * w);
    }

    private float[] get() {
        return new float[] {m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33};
    }

    private void set(float[] v) {
        m00 = v[0]; m01 = v[1]; m02 = v[2]; m03 = v[3];
        m10 = v[4]; m11 = v[5]; m12 = v[6]; m13 = v[7];
        m20 = v[8]; m21 = v[9]; m22 = v[10]; m23 = v[11];
        m30 = v[12]; m31 = v[13]; m32 = v[14]; m33 = v[15];
    }
}
