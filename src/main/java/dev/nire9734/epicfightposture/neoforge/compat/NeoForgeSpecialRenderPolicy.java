/*
 * Pure rule that combines four flags into the special-render decision, with no state or side
 * effects.
 */
package dev.nire9734.epicfightposture.neoforge.compat;

/**
 * Special rendering applies only on the client, with compatibility enabled,
 * mesh and renderer verified, and the mob broken or being executed.
 */
public final class NeoForgeSpecialRenderPolicy {
    private NeoForgeSpecialRenderPolicy() {}

    public static boolean shouldOverride(
            boolean clientSide,
            boolean compatibilityEnabled,
            boolean meshAndRendererVerified,
            boolean brokenOrExecuting
    ) {
        // All four must hold: a verified, enabled mob on the client that is neither broken nor
        // being executed still gets false.
        return clientSide
                && compatibilityEnabled
                && meshAndRendererVerified
                && brokenOrExecuting;
    }
}
