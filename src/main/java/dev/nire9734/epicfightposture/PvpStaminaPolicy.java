/*
 * Computes the stamina a defender pays for a guarded player hit, as a pure function with no state.
 */
package dev.nire9734.epicfightposture;

/**
 * Pure player-vs-player guard stamina arithmetic.
 */
public final class PvpStaminaPolicy {

    /** Stamina cost per point of impact. */
    public static final float PARRIED_COST_PER_IMPACT = 1.0f;

    /**
     * The defender's stamina cost for a guarded player hit; zero for non-finite or non-positive
     * input.
     */
    public static float defendedCost(float impact, float defenseAttribute) {
        if (!Float.isFinite(impact) || impact <= 0.0f
                || !Float.isFinite(defenseAttribute) || defenseAttribute <= 0.0f) {
            return 0.0f;
        }
        // Impact 3 with a defense attribute of 1.5 costs 4.5.
        return impact * PARRIED_COST_PER_IMPACT * defenseAttribute;
    }

    private PvpStaminaPolicy() {}
}
