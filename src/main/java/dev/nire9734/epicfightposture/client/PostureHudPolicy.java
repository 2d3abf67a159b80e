/*
 * Decides whether the health and posture overlay is drawn, from a visibility setting and the
 * entity's current damage state.
 */
package dev.nire9734.epicfightposture.client;

/** Pure HUD visibility decisions. */
public final class PostureHudPolicy {
    public enum Visibility { ALWAYS, DAMAGED_ONLY, HIDDEN }

    public static boolean shouldDisplay(Visibility visibility, float health, float maxHealth,
                                        int hurtTime, boolean damagedPosture) {
        return switch (visibility) {
            case ALWAYS -> true;
            case DAMAGED_ONLY -> hasCombatDamage(health, maxHealth, hurtTime, damagedPosture);
            case HIDDEN -> false;
        };
    }

    /**
     * Any one sign is enough: a hurt timer still running, health below maximum, or posture flagged
     * as damaged.
     */
    public static boolean hasCombatDamage(float health, float maxHealth, int hurtTime,
                                          boolean damagedPosture) {
        return hurtTime > 0 || health < maxHealth || damagedPosture;
    }

    private PostureHudPolicy() {
    }
}
