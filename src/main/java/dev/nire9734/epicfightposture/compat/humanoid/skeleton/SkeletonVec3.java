/*
 * Immutable 3D vector with finite components, used for joint positions. Every operation returns a
 * new instance through the canonical constructor, so a result that overflows to infinity throws
 * IllegalArgumentException instead of spreading.
 */
package dev.nire9734.epicfightposture.compat.humanoid.skeleton;

public record SkeletonVec3(float x, float y, float z) {
    public static final SkeletonVec3 ZERO = new SkeletonVec3(0.0F, 0.0F, 0.0F);

    public SkeletonVec3 {
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
            throw new IllegalArgumentException("Skeleton vector components must be finite");
        }
    }

    public SkeletonVec3 add(SkeletonVec3 other) {
        return new SkeletonVec3(x + other.x, y + other.y, z + other.z);
    }

    public SkeletonVec3 subtract(SkeletonVec3 other) {
        return new SkeletonVec3(x - other.x, y - other.y, z - other.z);
    }

    public SkeletonVec3 scale(float factor) {
        return new SkeletonVec3(x * factor, y * factor, z * factor);
    }

    public float lengthSquared() {
        return x * x + y * y + z * z;
    }

    /**
     * If lengthSquared overflows, this returns Infinity rather than throwing, because a plain
     * float result is not rechecked.
     */
    public float length() {
        return (float) Math.sqrt(lengthSquared());
    }

    public float distanceTo(SkeletonVec3 other) {
        return subtract(other).length();
    }

    public static SkeletonVec3 midpoint(SkeletonVec3 first, SkeletonVec3 second) {
        return new SkeletonVec3(
                (first.x + second.x) * 0.5F,
                (first.y + second.y) * 0.5F,
                (first.z + second.z) * 0.5F
        );
    }

    /**
     * alpha is not clamped: 0 returns first and 1 returns second, while 2 with first (0,0,0) and
     * second (1,0,0) gives (2,0,0).
     */
    public static SkeletonVec3 lerp(SkeletonVec3 first, SkeletonVec3 second, float alpha) {
        return new SkeletonVec3(
                first.x + (second.x - first.x) * alpha,
                first.y + (second.y - first.y) * alpha,
                first.z + (second.z - first.z) * alpha
        );
    }
}
