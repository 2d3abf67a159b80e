/*
 * Pairs one semantic joint with its model-space bind position, an origin tag and a confidence
 * score, rejecting null parts and any confidence outside [0, 1].
 */
package dev.nire9734.epicfightposture.compat.humanoid.skeleton;

import java.util.Objects;

public record JointDescriptor(
        HumanoidJoint joint,
        SkeletonVec3 bindModelPosition,
        JointOrigin origin,
        float confidence
) {
    public JointDescriptor {
        Objects.requireNonNull(joint, "joint");
        Objects.requireNonNull(bindModelPosition, "bindModelPosition");
        Objects.requireNonNull(origin, "origin");
        // Float.isFinite also rejects NaN, which the range comparisons alone would let through.
        if (!Float.isFinite(confidence) || confidence < 0.0F || confidence > 1.0F) {
            throw new IllegalArgumentException("Joint confidence must be within [0, 1]");
        }
    }
}
