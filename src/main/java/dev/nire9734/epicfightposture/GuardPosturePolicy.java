/*
 * Two small rules for guard posture: when a guard applies posture at all, and how a projectile hit
 * scales the defense multiplier.
 */
package dev.nire9734.epicfightposture;

public final class GuardPosturePolicy {
    /** Only a paid normal guard, not a parry, applies guard posture. */
    public static boolean shouldApply(boolean paidNormalGuard, boolean parried) {
        return paidNormalGuard && !parried;
    }

    /**
     * Applies the projectile factor to projectile hits; a non-positive or non-finite
     * factor yields zero for projectiles.
     */
    public static float defenseMultiplier(
        float multiplier, boolean projectile, float projectileMultiplier) {
        if (!projectile) {
            return multiplier;
        }
        if (!Float.isFinite(projectileMultiplier) || projectileMultiplier <= 0.0F) {
            return 0.0F;
        }
        // For example, multiplier 1.2 with projectile factor 0.5 gives 0.6 for a projectile, while
        // a melee hit keeps 1.2.
        return multiplier * projectileMultiplier;
    }

    private GuardPosturePolicy() {
    }
}
