/*
 * The numbers behind a hit's base impact, free of game types. Epic Fight sources keep their own
 * calculated impact, made safe. Other sources qualify for a fallback only by their damage message
 * id, which covers vanilla melee and projectile hits, and the fallback turns the damage dealt into
 * an impact on Epic Fight's scale. Every result is finite and never negative.
 */
package dev.nire9734.epicfightposture;

import java.util.Set;

final class CompatibilityImpactPolicy {
    /**
     * Message ids of direct physical hits: melee by a player or a mob, and arrows, tridents,
     * thrown items and mob projectiles. Magic, fire, falls and explosions are not hits.
     */
    private static final Set<String> FALLBACK_IDS =
            Set.of("player", "mob", "arrow", "trident", "thrown", "mobProjectile");
    /**
     * Two points of damage per point of impact, so a 6-damage sword swing counts as an ordinary
     * impact of 3.
     */
    private static final float FALLBACK_IMPACT_PER_DAMAGE = 0.5F;
    /**
     * A fallback never claims more than a heavy Epic Fight hit, so a 30-damage hit gives 12
     * rather than 15.
     */
    private static final float MAX_FALLBACK_IMPACT = 12.0F;

    /** Epic Fight's impact as given; NaN, infinite or negative values become 0. */
    static float epicFightImpact(float calculatedImpact) {
        return Float.isFinite(calculatedImpact) && calculatedImpact > 0.0F ? calculatedImpact : 0.0F;
    }

    /** A null id is never eligible; the match is exact and case-sensitive. */
    static boolean isFallbackEligible(String damageMsgId) {
        return damageMsgId != null && FALLBACK_IDS.contains(damageMsgId);
    }

    /**
     * Grows linearly with damage up to MAX_FALLBACK_IMPACT: damage 6 gives 3, 24 gives 12.
     * Non-finite or non-positive damage gives 0.
     */
    static float fallbackImpact(float damageAmount) {
        if (!Float.isFinite(damageAmount) || damageAmount <= 0.0F) {
            return 0.0F;
        }
        return Math.min(MAX_FALLBACK_IMPACT, damageAmount * FALLBACK_IMPACT_PER_DAMAGE);
    }

    private CompatibilityImpactPolicy() {
    }
}
