/*
 * 4x4 matrix for a row vector times the matrix (v·M): e30, e31 and e32 hold the translation, and
 * a·b applies a first, then b. The rotations are left-handed, like P3DDevice's camera. rotateX,
 * rotateY, rotateZ, rotateAxis, translate and scale compose their transform after the one that
 * this matrix already holds.
 */
package selvara.core.math;

public class P3DMatrix {
    public float e00, e01, e02, e03;
    public float e10, e11, e12, e13;
    public float e20, e21, e22, e23;
    public float e30, e31, e32, e33;

    /**
     * Creates the identity matrix.
     */
    public P3DMatrix() {
        setIdentity();
    }

    public P3DMatrix(P3DMatrix m) {
        set(m.e00, m.e01, m.e02, m.e03,
                m.e10, m.e11, m.e12, m.e13,
                m.e20, m.e21, m.e22, m.e23,
                m.e30, m.e31, m.e32, m.e33);
    }

    public P3DMatrix clone() {
        return new P3DMatrix(this);
    }

    public void setIdentity() {
        set(1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1);
    }

    /**
     * Sets all sixteen elements, row by row.
     */
    public void set(float e00, float e01, float e02, float e03,
            float e10, float e11, float e12, float e13,
            float e20, float e21, float e22, float e23,
            float e30, float e31, float e32, float e33) {
        this.e00 = e00; this.e01 = e01; this.e02 = e02; this.e03 = e03;
        this.e10 = e10; this.e11 = e11; this.e12 = e12; this.e13 = e13;
        this.e20 = e20; this.e21 = e21; this.e22 = e22; this.e23 = e23;
        this.e30 = e30; this.e31 = e31; this.e32 = e32; this.e33 = e33;
    }

    /**
     * Returns (v.x, v.y, v.z, 1)·this, with w filled in.
     */
    public P3DVector mul(P3DVector v) {
        P3DVector ret = new P3DVector(
                v.x * e00 + v.y * e10 + v.z * e20 + e30,
                v.x * e01 + v.y * e11 + v.z * e21 + e31,
                v.x * e02 + v.y * e12 + v.z * e22 + e32);
        ret.w = v.x * e03 + v.y * e13 + v.z * e23 + e33;
        return ret;
    }

    /**
     * Transforms v in place, as mul does.
     */
    public void mulEqual(P3DVector v) {
        P3DVector r = mul(v);
        v.x = r.x;
        v.y = r.y;
        v.z = r.z;
        v.w = r.w;
    }

    /**
     * Returns this·m: a vector goes through this first, then through m.
     */
    public P3DMatrix mul(P3DMatrix m) {
        P3DMatrix r = new P3DMatrix();
        r.set(e00 * m.e00 + e01 * m.e10 + e02 * m.e20 + e03 * m.e30,
                e00 * m.e01 + e01 * m.e11 + e02 * m.e21 + e03 * m.e31,
                e00 * m.e02 + e01 * m.e12 + e02 * m.e22 + e03 * m.e32,
                e00 * m.e03 + e01 * m.e13 + e02 * m.e23 + e03 * m.e33,
                e10 * m.e00 + e11 * m.e10 + e12 * m.e20 + e13 * m.e30,
                e10 * m.e01 + e11 * m.e11 + e12 * m.e21 + e13 * m.e31,
                e10 * m.e02 + e11 * m.e12 + e12 * m.e22 + e13 * m.e32,
                e10 * m.e03 + e11 * m.e13 + e12 * m.e23 + e13 * m.e33,
                e20 * m.e00 + e21 * m.e10 + e22 * m.e20 + e23 * m.e30,
                e20 * m.e01 + e21 * m.e11 + e22 * m.e21 + e23 * m.e31,
                e20 * m.e02 + e21 * m.e12 + e22 * m.e22 + e23 * m.e32,
                e20 * m.e03 + e21 * m.e13 + e22 * m.e23 + e23 * m.e33,
                e30 * m.e00 + e31 * m.e10 + e32 * m.e20 + e33 * m.e30,
                e30 * m.e01 + e31 * m.e11 + e32 * m.e21 + e33 * m.e31,
                e30 * m.e02 + e31 * m.e12 + e32 * m.e22 + e33 * m.e32,
                e30 * m.e03 + e31 * m.e13 + e32 * m.e23 + e33 * m.e33);
        return r;
    }

    /**
     * Makes this this·m.
     */
    public void mulEqual(P3DMatrix m) {
        P3DMatrix r = mul(m);
        set(r.e00, r.e01, r.e02, r.e03,
                r.e10, r.e11, r.e12, r.e13,
                r.e20, r.e21, r.e22, r.e23,
                r.e30, r.e31, r.e32, r.e33);
    }

    public void rotateX(float rad) {
        rotateAxis(new P3DVector(1, 0, 0), rad);
    }

    public void rotateY(float rad) {
        rotateAxis(new P3DVector(0, 1, 0), rad);
    }

    public void rotateZ(float rad) {
        rotateAxis(new P3DVector(0, 0, 1), rad);
    }

    /**
     * Rotates by rad around axis, which need not be of length 1. Seen from the tip of the axis
     * toward the origin, a positive angle turns clockwise (left-handed).
     */
    public void rotateAxis(P3DVector axis, float rad) {
        P3DVector a = axis.clone();
        a.normalize();
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1 - c;
        P3DMatrix r = new P3DMatrix();
        r.set(t * a.x * a.x + c, t * a.x * a.y + s * a.z, t * a.x * a.z - s * a.y, 0,
                t * a.x * a.y - s * a.z, t * a.y * a.y + c, t * a.y * a.z + s * a.x, 0,
                t * a.x * a.z + s * a.y, t * a.y * a.z - s * a.x, t * a.z * a.z + c, 0,
                0, 0, 0, 1);
        mulEqual(r);
    }

    public void translate(float x, float y, float z) {
        P3DMatrix r = new P3DMatrix();
        r.e30 = x;
        r.e31 = y;
        r.e32 = z;
        mulEqual(r);
    }

    public void scale(float x, float y, float z) {
        P3DMatrix r = new P3DMatrix();
        r.e00 = x;
        r.e11 = y;
        r.e22 = z;
        mulEqual(r);
    }
}
