/* Stand-in for Epic Fight's OpenMatrix4f: a 4x4 matrix with public fields (column, row; m30..m32 the translation), its math done by JOML. */
package yesman.epicfight.api.utils.math;

import org.joml.Matrix4f;

public class OpenMatrix4f {
    public float m00 = 1, m01, m02, m03;
    public float m10, m11 = 1, m12, m13;
    public float m20, m21, m22 = 1, m23;
    public float m30, m31, m32, m33 = 1;

    public OpenMatrix4f() {
    }

    public OpenMatrix4f(OpenMatrix4f source) {
        set(exportToMojangMatrix(source));
    }

    public static Matrix4f exportToMojangMatrix(OpenMatrix4f m) {
        return new Matrix4f(m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13,
                m.m20, m.m21, m.m22, m.m23, m.m30, m.m31, m.m32, m.m33);
    }

    public static OpenMatrix4f importFromMojangMatrix(Matrix4f matrix) {
        return new OpenMatrix4f().set(matrix);
    }

    private OpenMatrix4f set(Matrix4f m) {
        m00 = m.m00(); m01 = m.m01(); m02 = m.m02(); m03 = m.m03();
        m10 = m.m10(); m11 = m.m11(); m12 = m.m12(); m13 = m.m13();
        m20 = m.m20(); m21 = m.m21(); m22 = m.m22(); m23 = m.m23();
        m30 = m.m30(); m31 = m.m31(); m32 = m.m32(); m33 = m.m33();
        return this;
    }

    /** left times right into dest, or a new matrix when dest is null. */
    public static OpenMatrix4f mul(OpenMatrix4f left, OpenMatrix4f right, OpenMatrix4f dest) {
        return (dest == null ? new OpenMatrix4f() : dest).set(exportToMojangMatrix(left).mul(exportToMojangMatrix(right)));
    }

    /** The inverse into dest, or a new matrix when dest is null; null when the matrix cannot be inverted. */
    public static OpenMatrix4f invert(OpenMatrix4f source, OpenMatrix4f dest) {
        Matrix4f matrix = exportToMojangMatrix(source);
        if (Math.abs(matrix.determinant()) < 1.0E-12F) return null;
        return (dest == null ? new OpenMatrix4f() : dest).set(matrix.invert());
    }

    public OpenMatrix4f mulBack(OpenMatrix4f right) { return mul(this, right, this); }
}
