/*
 * Balance and regeneration settings, read fresh from host.settings() on each attack, defense and
 * tick.
 */
package dev.nire9734.epicfightposture;

public record PostureSettings(
        float parryBaseMaxFraction,
        float parryBaseMinFraction,
        float breakResistanceStep,
        float breakResistanceMax,
        int regenDelayTicks,
        float regenFractionPerSecond,
        boolean guardPostureEnabled,
        float guardPostureMultiplier,
        float projectileDefenseMultiplier) {
}
