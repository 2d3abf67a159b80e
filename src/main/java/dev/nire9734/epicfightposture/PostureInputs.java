/*
 * Immutable inputs from which posture sizes are derived. Record equality lets refreshMaximum skip
 * recomputation when nothing changed.
 */
package dev.nire9734.epicfightposture;

record PostureInputs(float maxHealth, float armor, float toughness, float minimum, boolean useArmor) {

    /**
     * Non-finite numbers get fallbacks; for example, a NaN max health becomes
     * EHP_REFERENCE_HEALTH. Armor and toughness are forced to 0 when useArmor is false.
     */
    static PostureInputs of(float maxHealth, float armor, float toughness, float minimum, boolean useArmor) {
        return new PostureInputs(
                finiteOr(maxHealth, PostureTuning.EHP_REFERENCE_HEALTH),
                useArmor ? finiteOr(armor, 0f) : 0f,
                useArmor ? finiteOr(toughness, 0f) : 0f,
                finiteOr(minimum, PostureTuning.MINIMUM_POSTURE),
                useArmor);
    }

    float effectiveHealth() {
        return PostureBalance.referenceEffectiveHealth(maxHealth, armor, toughness);
    }

    float basePosture() {
        return PostureBalance.basePosture(effectiveHealth());
    }

    float maximumPosture() {
        return PostureBalance.maximumPosture(effectiveHealth(), minimum);
    }

    private static float finiteOr(float value, float fallback) {
        return Float.isFinite(value) ? value : fallback;
    }
}
