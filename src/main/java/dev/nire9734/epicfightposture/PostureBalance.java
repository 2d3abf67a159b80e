package dev.nire9734.epicfightposture;

final class PostureBalance {
    static final float DEFAULT_PARRY_EHP_EXPONENT = 0.7F;
    private static final float DEFAULT_EHP_REFERENCE = 20.0F;

    private PostureBalance() {
    }

    static float parryPostureFraction(float maxFraction, float minFraction, float effectiveHealth, float referenceEffectiveHealth, float exponent) {
        float max = sanitizeFraction(maxFraction);
        float min = sanitizeFraction(minFraction);
        float reference = sanitizePositive(referenceEffectiveHealth, DEFAULT_EHP_REFERENCE);
        // Missing or non-positive effective health is treated as equal to the reference, which
        // yields the max fraction.
        float ehp = sanitizePositive(effectiveHealth, reference);
        // Exponent 0 makes scaled 1, so the result is always max; non-finite input falls back to
        // 0.7.
        float safeExponent = Float.isFinite(exponent) ? clamp(exponent, 0.0F, 4.0F) : DEFAULT_PARRY_EHP_EXPONENT;
        // Ratio is reference / max(ehp, reference), so it stays in (0, 1]; health at or below the
        // reference always gives the full max fraction.
        double ratio = Math.min(1.0D, (double)reference / Math.max((double)ehp, (double)reference));
        double scaled = Math.pow(ratio, (double)safeExponent);
        // Interpolates from max down toward min as effective health grows. With max 0.5, min 0.1,
        // reference 20, ehp 80 and exponent 0.7: ratio 0.25, scaled about 0.38, fraction about
        // 0.25.
        double fraction = (double)min + (double)(max - min) * scaled;
        if (!Double.isFinite(fraction)) {
            return max;
        }
        return clamp((float)fraction, 0.0F, 1.0F);
    }

    /**
     * Returns 0 for non-positive or non-finite max posture; otherwise max posture times the parry
     * fraction.
     */
    static float parryDamage(float maxPosture, float maxFraction, float minFraction, float effectiveHealth, float referenceEffectiveHealth, float exponent) {
        if (!Float.isFinite(maxPosture) || maxPosture <= 0.0F) {
            return 0.0F;
        }
        return maxPosture * parryPostureFraction(maxFraction, minFraction, effectiveHealth, referenceEffectiveHealth, exponent);
    }

    /**
     * Never negative, so healing between the two readings counts as no loss.
     */
    static float actualHealthLoss(float healthBefore, float healthAfter) {
        if (!Float.isFinite(healthBefore) || !Float.isFinite(healthAfter)) {
            return 0.0F;
        }
        return Math.max(0.0F, healthBefore - healthAfter);
    }

    static float impactEfficiency(float impact) {
        if (!Float.isFinite(impact) || impact <= 0.0F) {
            return 0.0F;
        }
        // Maps impact to 0.7 + 0.3 * sqrt(impact / 3), clamped to [0.7, 1.5]. Impact 3 gives 1.0,
        // and 12 gives 1.3.
        return clamp((float)(0.7D + 0.3D * Math.sqrt((double)impact / 3.0D)), 0.7F, 1.5F);
    }

    /**
     * Posture damage is proportional to the slice of the health bar removed, measured against the
     * target's max health. Any non-positive or non-finite required input yields 0.
     */
    static float attackPostureDamage(float baseMaxPosture, float targetMaxHealth, float targetHealthBeforeHit, float appliedHealthLoss, float epicFightImpact, float attackCoefficient) {
        if (!Float.isFinite(baseMaxPosture) || baseMaxPosture <= 0.0F
                || !Float.isFinite(targetMaxHealth) || targetMaxHealth <= 0.0F
                || !Float.isFinite(targetHealthBeforeHit) || targetHealthBeforeHit <= 0.0F
                || !Float.isFinite(appliedHealthLoss) || appliedHealthLoss <= 0.0F
                || !Float.isFinite(attackCoefficient) || attackCoefficient <= 0.0F) {
            return 0.0F;
        }
        float efficiency = impactEfficiency(epicFightImpact);
        if (efficiency <= 0.0F) {
            return 0.0F;
        }
        double normalizedHpBefore = clamp(targetHealthBeforeHit / targetMaxHealth, 0.0F, 1.0F);
        // Both ends are clamped to [0, 1], so overkill and health above the target's max count
        // only up to the bar's edges. Before 30 with target max 20 and loss 15 gives 1.0 to
        // 0.75, a slice of 0.25.
        double normalizedHpAfter = clamp((targetHealthBeforeHit - appliedHealthLoss) / targetMaxHealth, 0.0F, 1.0F);
        if (normalizedHpAfter >= normalizedHpBefore) {
            return 0.0F;
        }
        double damage = (double)(baseMaxPosture
                * attackCoefficient
                * efficiency)
                * (normalizedHpBefore - normalizedHpAfter);
        // Caps at 1e9 so that huge products still cast to a finite float.
        return Double.isFinite(damage) && damage > 0.0D ? (float)Math.min(damage, 1_000_000_000.0D) : 0.0F;
    }

    /**
     * Prefers the type default, then the instance base, and only then the live value, which is
     * returned even if it is not finite.
     */
    static float innateAttributeValue(float typeDefaultValue, float instanceBaseValue, float liveValue) {
        if (Float.isFinite(typeDefaultValue)) {
            return typeDefaultValue;
        }
        if (Float.isFinite(instanceBaseValue)) {
            return instanceBaseValue;
        }
        return liveValue;
    }

    /**
     * Armor reduction is applied in reverse: health divided by the fraction of damage that gets
     * through. With armor 10, toughness 0 and damage 10: divisor 2, effective armor 5,
     * multiplier 0.8, so 20 health becomes 25.
     */
    static float effectiveHealth(float health, float armor, float toughness, float nominalDamage) {
        // The floor of 0.01 keeps strongly negative toughness from dividing by zero or flipping
        // the sign.
        float divisor = Math.max(0.01F, 2.0F + toughness / 4.0F);
        float effectiveArmor = armor - nominalDamage / divisor;
        float lowerBound = armor * 0.2F;
        effectiveArmor = clamp(effectiveArmor, lowerBound, 20.0F);
        float damageMultiplier = clamp(1.0F - effectiveArmor / 25.0F, 0.2F, 1.0F);
        return health / Math.max(damageMultiplier, 0.0001F);
    }

    /**
     * Multiplier is 1 + breakCount * resistance, capped at maxMultiplier, which is itself at least
     * 1. With 3 breaks, 0.25 and cap 1.5, the result is 1.5 rather than 1.75.
     */
    static float breakResistanceMultiplier(int breakCount, float resistancePerBreak, float maxMultiplier) {
        if (breakCount <= 0) {
            return 1.0F;
        }
        float safeResistance = Float.isFinite(resistancePerBreak) ? Math.max(0.0F, resistancePerBreak) : 0.0F;
        float safeMax = Float.isFinite(maxMultiplier) ? Math.max(1.0F, maxMultiplier) : 1.0F;
        double multiplier = 1.0D + (double)breakCount * (double)safeResistance;
        return (float)Math.min((double)safeMax, multiplier);
    }

    /**
     * Effective health against EHP_REFERENCE_DAMAGE, the one figure that posture sizes are scaled
     * from. Non-finite inputs fall back to the reference health and no armor, and an overflowing
     * result is capped at Float.MAX_VALUE, so the answer is always finite.
     */
    static float referenceEffectiveHealth(float maxHealth, float armor, float toughness) {
        float ehp = effectiveHealth(
                Float.isFinite(maxHealth) ? maxHealth : PostureTuning.EHP_REFERENCE_HEALTH,
                Float.isFinite(armor) ? armor : 0.0F,
                Float.isFinite(toughness) ? toughness : 0.0F,
                PostureTuning.EHP_REFERENCE_DAMAGE);
        if (Float.isNaN(ehp)) {
            return PostureTuning.EHP_REFERENCE_HEALTH;
        }
        return clamp(ehp, -Float.MAX_VALUE, Float.MAX_VALUE);
    }

    /**
     * EHP_REFERENCE_POSTURE times (ehp / EHP_REFERENCE_HEALTH) to the EHP_EXPONENT, with the ratio
     * floored at MIN_EHP_RATIO and the result kept in the safe range. Effective health 20 gives
     * 3.2, and 80 gives about 8.4; NaN counts as the reference.
     */
    static float basePosture(float effectiveHealth) {
        double ratio = Float.isNaN(effectiveHealth)
                ? 1.0D
                : Math.max((double)PostureTuning.MIN_EHP_RATIO, (double)effectiveHealth / PostureTuning.EHP_REFERENCE_HEALTH);
        double posture = PostureTuning.EHP_REFERENCE_POSTURE * Math.pow(ratio, PostureTuning.EHP_EXPONENT);
        return safePosture(posture);
    }

    /**
     * The base posture raised to at least the configured minimum (MINIMUM_POSTURE when that is
     * not finite), then kept in the safe range, so the result is finite and positive.
     */
    static float maximumPosture(float effectiveHealth, float minimum) {
        float floor = Float.isFinite(minimum) ? minimum : PostureTuning.MINIMUM_POSTURE;
        return safePosture(Math.max(basePosture(effectiveHealth), floor));
    }

    /**
     * A guard costs the parry damage scaled by the guard multiplier: a parry worth 20 costs 5 at
     * 0.25. Non-finite or non-positive input on either side gives 0.
     */
    static float guardDamage(float parryBaseDamage, float multiplier) {
        if (!Float.isFinite(parryBaseDamage) || parryBaseDamage <= 0.0F
                || !Float.isFinite(multiplier) || multiplier <= 0.0F) {
            return 0.0F;
        }
        return Math.min(parryBaseDamage * multiplier, Float.MAX_VALUE);
    }

    /**
     * Posture left after a hit: incoming damage is divided by the break resistance, so resistance
     * 2 halves it, and the result never drops below 0. Non-finite or non-positive incoming damage
     * leaves current unchanged. The resistance comes from breakResistanceMultiplier.
     */
    static float reducedPosture(float current, float incoming, float resistance) {
        if (!Float.isFinite(incoming) || incoming <= 0.0F) {
            return current;
        }
        return Math.max(0.0F, current - incoming / resistance);
    }

    static int regenDelayTicks(float seconds) {
        if (!Float.isFinite(seconds) || seconds <= 0.0F) {
            return 0;
        }
        // 20 ticks per second, so 0.5 s gives 10 ticks.
        return Math.max(0, Math.round(seconds * 20.0F));
    }

    private static float safePosture(double posture) {
        // NaN cannot arise from the callers' sanitised inputs; infinity is capped like any
        // oversized value.
        return (float)Math.max(PostureTuning.MIN_SAFE_POSTURE, Math.min(PostureTuning.MAX_SAFE_POSTURE, posture));
    }

    private static float sanitizeFraction(float value) {
        // Non-finite fractions become 0.
        return Float.isFinite(value) ? clamp(value, 0.0F, 1.0F) : 0.0F;
    }

    private static float sanitizePositive(float value, float fallback) {
        return Float.isFinite(value) && value > 0.0F ? value : fallback;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
