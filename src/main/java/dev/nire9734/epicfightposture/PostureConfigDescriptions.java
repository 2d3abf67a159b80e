/*
 * Holds the fixed help texts for the Posture settings, one public String per option. They cover
 * the global attack and parry multipliers, the parry damage range, guard-break resistance,
 * regeneration, per-mob overrides, the mob blacklist and the automatic-support mod filters.
 */
package dev.nire9734.epicfightposture;

public final class PostureConfigDescriptions {
    public static final String ATTACK_MULTIPLIER = "Attack Posture damage multiplier (1.0 = normal, 0.0 = none).";
    public static final String PARRY_MULTIPLIER = "Parry Posture damage multiplier (1.0 = normal, 0.0 = none).";
    public static final String PARRY_BASE_MAX = "Parry damage (% of max Posture) against mobs with low base health and armor.";
    public static final String PARRY_BASE_MIN = "Parry damage (% of max Posture) against mobs with high base health and armor.";
    public static final String BREAK_RESISTANCE_STEP = "Extra resistance after each guard break (0.5 = +50% per break).";
    public static final String BREAK_RESISTANCE_MAX = "Maximum guard-break resistance (2.0 = half Posture damage).";
    public static final String REGEN_DELAY = "Seconds without Posture damage before normal regeneration starts.";
    public static final String REGEN_RATE = "Normal Posture regenerated per second (% of maximum).";
    public static final String ATTACK_ENTITY_MULTIPLIERS = "Per-mob attack multiplier; replaces the global setting.";
    /**
     * The example uses the id=multiplier form that PostureConfigEntries.entityMultipliers parses,
     * and 0.0-100.0 is the same range that method enforces.
     */
    public static final String ATTACK_ENTITY_EXAMPLE =
            "Example: [\"cataclysm:ignis=0.25\"] (multiplier: 0.0-100.0).";
    public static final String PARRY_ENTITY_MULTIPLIERS = "Per-mob parry multiplier; replaces the global setting.";
    public static final String PARRY_ENTITY_EXAMPLE =
            "Example: [\"cataclysm:ignis=0.5\"] (multiplier: 0.0-100.0).";
    public static final String ENTITY_BLACKLIST = "Exclude mob types from EFPI Posture and its HUD.";
    public static final String ENTITY_BLACKLIST_EXAMPLE = "Example: [\"minecraft:zombie\"]";
    public static final String AUTOMATIC_COMPATIBILITY =
            "Automatically add Posture support to compatible mobs.";
    /**
     * Matches PostureConfigPolicy.allowsAutomatic, where an empty allowlist admits every namespace
     * and the denylist is checked before it.
     */
    public static final String MOD_ALLOWLIST = "Only auto-support these mod IDs; [] allows all mods.";
    public static final String MOD_DENYLIST =
            "Do not auto-support these mod IDs; overrides the allowlist.";

    /**
     * The private constructor stops anyone from creating an instance of this constant holder.
     */
    private PostureConfigDescriptions() {
    }
}
