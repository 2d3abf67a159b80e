/*
 * Decides whether the skin weights at two ends of an edge differ and, if they do, how many equal
 * pieces the edge is split into, at most MAX_SEGMENTS.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import dev.nire9734.epicfightposture.compat.humanoid.retarget.HumanoidSkinWeightResolver;

/**
 * Settings and helpers for subdividing edges whose skin weights vary.
 */
final class SkinningSubdivision {
    private static final float WEIGHT_EPSILON = 1.0e-4f;
    private static final float SAMPLE_SPACING_PIXELS = 1.0f;
    private static final int MAX_SEGMENTS = 32;

    static boolean weightsDiffer(HumanoidSkinWeightResolver.SkinWeights first,
                                 HumanoidSkinWeightResolver.SkinWeights second) {
        // A missing weight set on either side counts as different. Joint indices must match
        // exactly, while weights may differ by up to WEIGHT_EPSILON.
        if (first == null || second == null) return true;
        return first.count() != second.count()
                || first.firstJoint() != second.firstJoint()
                || first.secondJoint() != second.secondJoint()
                || Math.abs(first.firstWeight() - second.firstWeight()) > WEIGHT_EPSILON
                || Math.abs(first.secondWeight() - second.secondWeight()) > WEIGHT_EPSILON;
    }

    /**
     * For example, a 4.2-pixel edge with varying skin gives ceil(4.2) = 5 segments, and a
     * 100-pixel edge is capped at 32. Uniform skin, NaN or infinite lengths, and lengths up to 1
     * pixel all give a single segment.
     */
    static int segmentCount(float edgeLengthPixels, boolean varyingSkin) {
        if (!varyingSkin || !Float.isFinite(edgeLengthPixels) || edgeLengthPixels <= SAMPLE_SPACING_PIXELS) {
            return 1;
        }
        int requested = (int) Math.ceil(edgeLengthPixels / SAMPLE_SPACING_PIXELS);
        return Math.max(1, Math.min(MAX_SEGMENTS, requested));
    }

    private SkinningSubdivision() {
    }
}
