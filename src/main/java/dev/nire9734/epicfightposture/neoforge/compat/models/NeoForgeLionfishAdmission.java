package dev.nire9734.epicfightposture.neoforge.compat.models;

/**
 * Admits a rig only when analysis succeeded and its quality is a finite value in [0, 1].
 */
public final class NeoForgeLionfishAdmission {

    /**
     * NaN and infinities fail Float.isFinite, so they are rejected along with values outside 0 to
     * 1.
     */
    public static boolean accepts(
            boolean supported,
            boolean hasSkeleton,
            boolean hasMesh,
            float quality) {
        return supported && hasSkeleton && hasMesh
                && Float.isFinite(quality) && quality >= 0f && quality <= 1f;
    }

    private NeoForgeLionfishAdmission() {}
}
