/* Stand-in for Epic Fight's OpenMatrix4f: a 4x4 matrix with public fields, identity when new. */
package yesman.epicfight.api.utils.math;

public class OpenMatrix4f {
    public float m00 = 1, m01, m02, m03;
    public float m10, m11 = 1, m12, m13;
    public float m20, m21, m22 = 1, m23;
    public float m30, m31, m32, m33 = 1;
}
