/*
 * Computes the base impact of a hit for posture, delegating the numbers to
 * CompatibilityImpactPolicy and exposing its fallback helpers through this class.
 */
package dev.nire9734.epicfightposture;

import net.minecraft.world.damagesource.DamageSource;

import yesman.epicfight.world.damagesource.EpicFightDamageSource;

final class NeoForgeCompatibilityDamage {
    /**
     * Base impact of a hit. Epic Fight sources use their own calculated impact;
     * other sources get a fallback impact from the damage amount when their id is
     * eligible, otherwise zero.
     */
    static float calculateBaseImpact(DamageSource source, float damageAmount) {
        // A null source, or zero, negative or non-finite damage, always gives 0 before any
        // source-specific rule is applied.
        if (source == null || !Float.isFinite(damageAmount) || damageAmount <= 0.0F) {
            return 0.0F;
        }
        if (source instanceof EpicFightDamageSource epicFightSource) {
            // Epic Fight sources never reach the id-based fallback, whatever their message id.
            return CompatibilityImpactPolicy.epicFightImpact(epicFightSource.calculateImpact());
        }
        // Eligibility for the fallback is decided only by the source's message id; an ineligible
        // id gives 0 whatever the damage.
        return CompatibilityImpactPolicy.isFallbackEligible(source.getMsgId())
            ? CompatibilityImpactPolicy.fallbackImpact(damageAmount) : 0.0F;
    }

    static float fallbackImpact(float damageAmount) {
        return CompatibilityImpactPolicy.fallbackImpact(damageAmount);
    }

    static boolean isFallbackEligible(String id) {
        return CompatibilityImpactPolicy.isFallbackEligible(id);
    }

    private NeoForgeCompatibilityDamage() {
    }
}
