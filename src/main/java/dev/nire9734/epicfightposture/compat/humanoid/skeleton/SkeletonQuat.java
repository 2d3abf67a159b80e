/*
 * A rotation as a unit quaternion, x, y and z the vector part and w the scalar part. Callers hand
 * in rotations taken from matrices that may carry scale, so the constructor normalises; every
 * instance therefore has unit length and finite components. Non-finite components are rejected
 * as SkeletonVec3 rejects them, and so is a zero quaternion, which names no rotation. multiply is
 * the Hamilton product, so a.multiply(b) rotates by b first and then by a, as RigidTransform
 * composes a parent with a local rotation. inverse is the conjugate, and rotate turns a vector by
 * the rotation: 90 degrees about Y takes (1,0,0) to about (0,0,-1).
 */
package dev.nire9734.epicfightposture.compat.humanoid.skeleton;

public record SkeletonQuat(float x, float y, float z, float w) {
    public static final SkeletonQuat IDENTITY = new SkeletonQuat(0.0F, 0.0F, 0.0F, 1.0F);

    public SkeletonQuat {
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z) || !Float.isFinite(w)) {
            throw new IllegalArgumentException("Skeleton quaternion components must be finite");
        }
        // The length is taken in double, where squares of finite floats neither overflow nor
        // vanish, so very large or very small quaternions still normalise.
        double length = Math.sqrt((double) x * x + (double) y * y + (double) z * z + (double) w * w);
        if (length == 0.0D) {
            throw new IllegalArgumentException("Skeleton quaternion must not be zero");
        }
        x = (float) (x / length);
        y = (float) (y / length);
        z = (float) (z / length);
        w = (float) (w / length);
    }

    public SkeletonQuat multiply(SkeletonQuat other) {
        return new SkeletonQuat(
                w * other.x + x * other.w + y * other.z - z * other.y,
                w * other.y - x * other.z + y * other.w + z * other.x,
                w * other.z + x * other.y - y * other.x + z * other.w,
                w * other.w - x * other.x - y * other.y - z * other.z
        );
    }

    public SkeletonQuat inverse() {
        return new SkeletonQuat(-x, -y, -z, w);
    }

    /**
     * Computes v + 2w(q x v) + 2q x (q x v) for the vector part q, the same as q v q^-1.
     */
    public SkeletonVec3 rotate(SkeletonVec3 vector) {
        float tx = 2.0F * (y * vector.z() - z * vector.y());
        float ty = 2.0F * (z * vector.x() - x * vector.z());
        float tz = 2.0F * (x * vector.y() - y * vector.x());
        return new SkeletonVec3(
                vector.x() + w * tx + (y * tz - z * ty),
                vector.y() + w * ty + (z * tx - x * tz),
                vector.z() + w * tz + (x * ty - y * tx)
        );
    }
}
