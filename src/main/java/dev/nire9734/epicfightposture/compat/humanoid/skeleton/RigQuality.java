/*
 * Summarizes a rig as an overall confidence in [0, 1], joint counts per origin and two flags; only
 * that range and non-negative counts are enforced.
 */
package dev.nire9734.epicfightposture.compat.humanoid.skeleton;

public record RigQuality(
        float overallConfidence,
        int sourceJointCount,
        int inferredJointCount,
        int virtualJointCount,
        boolean asymmetric,
        boolean hadNonUniformBindScale
) {
    public RigQuality {
        if (!Float.isFinite(overallConfidence) || overallConfidence < 0.0F || overallConfidence > 1.0F) {
            throw new IllegalArgumentException("Overall confidence must be within [0, 1]");
        }
        // The counts are not checked against each other or against the seventeen joints.
        if (sourceJointCount < 0 || inferredJointCount < 0 || virtualJointCount < 0) {
            throw new IllegalArgumentException("Rig quality counts must be non-negative");
        }
    }
}
