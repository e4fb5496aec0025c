/*
 * Three-component vector used for positions, directions and normals. w stays 1 except where
 * P3DMatrix.mul fills it in, carrying the homogeneous divisor after a projection.
 */
package selvara.core.math;

public class P3DVector {
    public float x;
    public float y;
    public float z;
    public float w;

    public P3DVector() {
        this(0, 0, 0);
    }

    public P3DVector(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = 1;
    }

    public P3DVector add(P3DVector v) {
        return new P3DVector(x + v.x, y + v.y, z + v.z);
    }

    public P3DVector sub(P3DVector v) {
        return new P3DVector(x - v.x, y - v.y, z - v.z);
    }

    public P3DVector mul(float s) {
        return new P3DVector(x * s, y * s, z * s);
    }

    public P3DVector negate() {
        return new P3DVector(-x, -y, -z);
    }

    public void addEqual(P3DVector v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public void subEqual(P3DVector v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    public void divEqual(float s) {
        x /= s;
        y /= s;
        z /= s;
    }

    public float dot(P3DVector v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public P3DVector cross(P3DVector v) {
        return new P3DVector(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public float length() {
        return (float) Math.sqrt(dot(this));
    }

    /**
     * Scales this vector to length 1; a zero vector stays zero.
     */
    public void normalize() {
        float len = length();
        if (len != 0) {
            divEqual(len);
        }
    }

    public P3DVector clone() {
        P3DVector ret = new P3DVector(x, y, z);
        ret.w = w;
        return ret;
    }
}
