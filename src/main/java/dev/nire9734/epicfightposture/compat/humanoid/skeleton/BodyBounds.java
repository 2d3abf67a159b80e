/*
 * An axis-aligned box in model space, given by its minimum and maximum corners. A box may be flat
 * or a single point, as the bounds of one pivot or a zero-thickness plane are, but its minimum may
 * not exceed its maximum on any axis. Width, height and depth are the spans along X, Y and Z, and
 * the center is the midpoint of the two corners.
 */
package dev.nire9734.epicfightposture.compat.humanoid.skeleton;

import java.util.Objects;

public record BodyBounds(SkeletonVec3 min, SkeletonVec3 max) {
    public BodyBounds {
        Objects.requireNonNull(min, "min");
        Objects.requireNonNull(max, "max");
        if (min.x() > max.x() || min.y() > max.y() || min.z() > max.z()) {
            throw new IllegalArgumentException("Body bounds minimum must not exceed maximum");
        }
    }

    public float width() {
        return max.x() - min.x();
    }

    public float height() {
        return max.y() - min.y();
    }

    public float depth() {
        return max.z() - min.z();
    }

    public SkeletonVec3 center() {
        return SkeletonVec3.midpoint(min, max);
    }
}
