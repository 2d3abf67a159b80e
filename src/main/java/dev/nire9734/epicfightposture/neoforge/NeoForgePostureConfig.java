/*
 * Declares every server-side option of the Posture system as NeoForge config values, grouped under
 * the sections posture, pvp, regeneration, entities and compatibility. A single static block fills
 * the public fields in declaration order and then builds SPEC from the same builder, so each field
 * is ready as soon as the class is initialised. Other code reads the live values through these
 * handles. The PvP defaults come from PvpPostureEngine.DEFAULT_SETTINGS, which keeps the file
 * defaults and the engine defaults equal. The class holds only constants and cannot be
 * instantiated.
 */
package dev.nire9734.epicfightposture.neoforge;

import dev.nire9734.epicfightposture.PvpPostureEngine;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class NeoForgePostureConfig {

    /**
     * Built last in the static block, after every value has been defined on the builder; a value
     * defined after build() would not be part of this spec.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Global multipliers for the posture section. Each accepts 0 to 100, and 0 turns that source
     * of Posture damage off.
     */
    public static final ModConfigSpec.DoubleValue ATTACK_POSTURE_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue PARRY_POSTURE_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.BooleanValue GUARD_POSTURE_DAMAGE_ENABLED;
    public static final ModConfigSpec.DoubleValue GUARD_POSTURE_DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue PROJECTILE_DEFENSE_POSTURE_MULTIPLIER;
    public static final ModConfigSpec.BooleanValue EXECUTION_RANGE_SCALING_ENABLED;

    /**
     * Handles for the pvp section. The cost values are on the scale set by PVP_MAX, where 100
     * equals a player's full stamina.
     */
    public static final ModConfigSpec.BooleanValue PVP_POSTURE_ENABLED;
    public static final ModConfigSpec.BooleanValue PVP_ASSASSINATION_ENABLED;
    public static final ModConfigSpec.DoubleValue PVP_MAX;
    public static final ModConfigSpec.DoubleValue PVP_REGEN_DELAY;

    public static final ModConfigSpec.DoubleValue PVP_HIT_COEFFICIENT;
    public static final ModConfigSpec.DoubleValue PVP_GUARD_ATTACKER;
    public static final ModConfigSpec.DoubleValue PVP_GUARD_DEFENDER;
    public static final ModConfigSpec.DoubleValue PVP_IMPACT_ATTACKER;
    public static final ModConfigSpec.DoubleValue PVP_IMPACT_DEFENDER;
    public static final ModConfigSpec.DoubleValue PVP_PARRY_ATTACKER;
    public static final ModConfigSpec.DoubleValue PVP_ARMOR_DIVISOR;
    public static final ModConfigSpec.DoubleValue PVP_PROJECTILE_MULTIPLIER;

    /**
     * Tuning for execution reach, parry strength and resistance to repeated guard breaks, all in
     * the posture section.
     */
    public static final ModConfigSpec.DoubleValue EXECUTION_RANGE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue PARRY_BASE_MAX_PERCENT;
    public static final ModConfigSpec.DoubleValue PARRY_BASE_MIN_PERCENT;
    public static final ModConfigSpec.DoubleValue POSTURE_BREAK_RESISTANCE_STEP;
    public static final ModConfigSpec.DoubleValue POSTURE_BREAK_RESISTANCE_MAX;

    /**
     * Regeneration timing. The delay is in whole seconds here, while the PvP regen delay is
     * converted from ticks.
     */
    public static final ModConfigSpec.DoubleValue REGEN_DELAY_SECONDS;
    public static final ModConfigSpec.DoubleValue REGEN_PERCENT_PER_SECOND;

    /**
     * String lists of the form "modid:mob=multiplier" or plain IDs. The builder only checks that
     * each element is a String, so the entry format is not checked by this spec.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ATTACK_POSTURE_DAMAGE_MULTIPLIERS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PARRY_POSTURE_DAMAGE_MULTIPLIERS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITY_BLACKLIST;
    public static final ModConfigSpec.BooleanValue AUTOMATIC_COMPATIBILITY;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MOD_ALLOWLIST;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> MOD_DENYLIST;

    static {
        // Each push opens a TOML table and must be paired with a pop before the next section, or
        // later keys would nest inside the previous table.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.push("posture");
        ATTACK_POSTURE_DAMAGE_MULTIPLIER = builder
                .comment("Posture damage from attacks (1.0 = normal, 0.0 = none).")
                .defineInRange("attack_posture_damage_multiplier", 1.0D, 0.0D, 100.0D);
        PARRY_POSTURE_DAMAGE_MULTIPLIER = builder
                .comment("Posture damage from parries (1.0 = normal, 0.0 = none).")
                .defineInRange("parry_posture_damage_multiplier", 1.0D, 0.0D, 100.0D);
        GUARD_POSTURE_DAMAGE_ENABLED = builder
                .comment("Let successful normal guards and Impact Guard damage the attacker's Posture.")
                .define("guard_posture_damage_enabled", true);
        // Scaled against a parry rather than a raw hit. At the default 0.25, a parry worth 20
        // Posture becomes 5 Posture through a normal guard.
        GUARD_POSTURE_DAMAGE_MULTIPLIER = builder
                .comment("Posture damage from normal guards, relative to a parry (0.25 = 25%).")
                .defineInRange("guard_posture_damage_multiplier", 0.25D, 0.0D, 100.0D);
        // The default of 0.0 means blocked or parried projectiles cost no Posture unless an
        // operator raises it.
        PROJECTILE_DEFENSE_POSTURE_MULTIPLIER = builder
                .comment("Posture damage from parrying or guarding projectiles, relative to melee (0.0 = none, 1.0 = same).")
                .defineInRange("projectile_defense_posture_multiplier", 0.0D, 0.0D, 100.0D);
        EXECUTION_RANGE_SCALING_ENABLED = builder
                .comment("Scale Combat Evolution's execution and assassination range by the held weapon's reach (false = its fixed ranges). To disable executions or assassinations, use Combat Evolution's enabledExecution / enabledAssassination.")
                .define("execution_range_scaling_enabled", true);
        // Clamped to 0.5 to 2.0, so the configured reach can at most halve or double the execution
        // range.
        EXECUTION_RANGE_MULTIPLIER = builder
                .comment("Execution and assassination range multiplier (1.0 = normal, 2.0 = double, minimum 0.5).")
                .defineInRange("execution_range_multiplier", 1.0D, 0.5D, 2.0D);
        PARRY_BASE_MAX_PERCENT = builder
                .comment("Parry damage against weak mobs (low base health and armor), in % of max Posture.")
                .defineInRange("parry_base_max_percent", 22.0D, 0.0D, 100.0D);
        PARRY_BASE_MIN_PERCENT = builder
                .comment("Parry damage against strong mobs (high base health and armor), in % of max Posture.")
                .defineInRange("parry_base_min_percent", 10.0D, 0.0D, 100.0D);
        POSTURE_BREAK_RESISTANCE_STEP = builder
                .comment("Extra Posture resistance gained per guard break (0.5 = +50% per guard break).")
                .defineInRange("posture_break_resistance_step", 0.5D, 0.0D, 100.0D);
        // Its lower bound is 1.0, while step has a lower bound of 0.0. With the step at 0, break
        // resistance never grows.
        POSTURE_BREAK_RESISTANCE_MAX = builder
                .comment("Maximum guard break resistance (2.0 = Posture damage halved).")
                .defineInRange("posture_break_resistance_max", 2.0D, 1.0D, 100.0D);
        builder.pop();

        builder.push("pvp");
        PVP_POSTURE_ENABLED = builder
                .comment("PvP Posture: a player's Epic Fight stamina is their Posture against other players. Also requires pvp=true in server.properties. When false, players cannot execute or assassinate other players. Mobs are not affected.")
                .define("posture_enabled", true);
        PVP_ASSASSINATION_ENABLED = builder
                .comment("Allow rear assassinations between players. Guard break executions and mob assassinations are not affected.")
                .define("assassination_enabled", false);
        // Range 1 to 10000. A default taken from the engine's referenceMax means an unedited file
        // behaves like the built-in settings.
        PVP_MAX = builder
                .comment("Scale of the PvP costs below: a cost of 100 equals the player's maximum stamina.")
                .defineInRange("max", PvpPostureEngine.DEFAULT_SETTINGS.referenceMax(), 1.0D, 10000.0D);
        // The engine stores its delay in ticks, and dividing by 20 (ticks per second) shows it in
        // seconds. For example, a 60-tick default appears as 3.0 seconds.
        PVP_REGEN_DELAY = builder
                .comment("Seconds before natural stamina recovery after PvP stamina loss.")
                .defineInRange(
                        "regen_delay",
                        PvpPostureEngine.DEFAULT_SETTINGS.regenDelayTicks() / 20.0D,
                        0.0D,
                        120.0D
                );
        PVP_HIT_COEFFICIENT = builder
                .comment("Stamina drained by hits from other players (same formula as attacks on mobs).")
                .defineInRange("hit_coefficient", PvpPostureEngine.DEFAULT_SETTINGS.hitCoefficient(), 0.0D, 100.0D);
        PVP_GUARD_ATTACKER = builder
                .comment("Stamina cost per Impact for an attacker whose hit is blocked by a normal guard.")
                .defineInRange("guard_attacker", PvpPostureEngine.DEFAULT_SETTINGS.guardAttacker(), 0.0D, 100.0D);
        PVP_GUARD_DEFENDER = builder
                .comment("Stamina cost per Impact for a player blocking with a normal guard (replaces Epic Fight's guard cost).")
                .defineInRange("guard_defender", PvpPostureEngine.DEFAULT_SETTINGS.guardDefender(), 0.0D, 100.0D);
        PVP_IMPACT_ATTACKER = builder
                .comment("Stamina cost per Impact for an attacker whose hit is blocked by Impact Guard.")
                .defineInRange("impact_attacker", PvpPostureEngine.DEFAULT_SETTINGS.impactAttacker(), 0.0D, 100.0D);
        PVP_IMPACT_DEFENDER = builder
                .comment("Stamina cost per Impact for a player blocking with Impact Guard (replaces Epic Fight's guard cost).")
                .defineInRange("impact_defender", PvpPostureEngine.DEFAULT_SETTINGS.impactDefender(), 0.0D, 100.0D);
        PVP_PARRY_ATTACKER = builder
                .comment("Stamina cost per Impact for an attacker whose hit is parried.")
                .defineInRange("parry_attacker", PvpPostureEngine.DEFAULT_SETTINGS.parryAttacker(), 0.0D, 100.0D);
        // The lower bound of 0.01 keeps the divisor above zero in cost / (1 + stun armor /
        // divisor). With a divisor of 10 and stun armor of 5, a cost of 30 becomes 30 / 1.5 = 20.
        PVP_ARMOR_DIVISOR = builder
                .comment("Stun Armor reduces the defender's hit and guard costs: cost / (1 + stun armor / this value).")
                .defineInRange("armor_divisor", PvpPostureEngine.DEFAULT_SETTINGS.armorDivisor(), 0.01D, 10000.0D);
        // Unlike the posture section's projectile multiplier, 0 here falls back to Epic Fight's
        // normal guard cost instead of removing the cost.
        PVP_PROJECTILE_MULTIPLIER = builder
                .comment("PvP costs for parried or blocked projectiles (0 = Epic Fight's normal guard cost).")
                .defineInRange("projectile_multiplier", PvpPostureEngine.DEFAULT_SETTINGS.projectileMultiplier(), 0.0D, 100.0D);
        builder.pop();

        builder.push("regeneration");
        REGEN_DELAY_SECONDS = builder
                .comment("Seconds without Posture damage before regeneration starts.")
                .defineInRange("delay_seconds", 15.0D, 0.0D, 60.0D);
        REGEN_PERCENT_PER_SECOND = builder
                .comment("Posture regenerated per second, in % of max Posture.")
                .defineInRange("percent_per_second", 2.0D, 0.0D, 100.0D);
        builder.pop();

        builder.push("entities");
        // An entry replaces the global attack multiplier for that mob instead of multiplying it.
        // An empty list leaves every mob on the global value.
        ATTACK_POSTURE_DAMAGE_MULTIPLIERS = builder
                .comment(
                        "Per-mob attack multipliers; each entry replaces the global attack multiplier.",
                        "Format: [\"modid:mob=multiplier\"], e.g. [\"cataclysm:ignis=0.25\"] (0.0-100.0)."
                )
                .defineListAllowEmpty("attack_posture_damage_multipliers", List.of(), () -> "", value -> value instanceof String);
        PARRY_POSTURE_DAMAGE_MULTIPLIERS = builder
                .comment(
                        "Per-mob parry multipliers; each entry replaces the global parry multiplier.",
                        "Format: [\"modid:mob=multiplier\"], e.g. [\"cataclysm:ignis=0.5\"] (0.0-100.0)."
                )
                .defineListAllowEmpty("parry_posture_damage_multipliers", List.of(), () -> "", value -> value instanceof String);
        // Clients read this list as well, so it is meant to work before any server settings reach
        // them.
        ENTITY_BLACKLIST = builder
                .comment(
                        "Mob types excluded from Posture, automatic patches and the health/Posture HUD. Clients also apply it before server settings arrive.",
                        "Example: [\"craft_of_the_wild:stone_talus\"]"
                )
                .defineListAllowEmpty("entity_blacklist", List.of(), () -> "", value -> value instanceof String);
        builder.pop();

        builder.push("compatibility");
        AUTOMATIC_COMPATIBILITY = builder
                .comment("Automatically add Posture support to compatible mobs. false on a client disables it there even if the server enables it.")
                .define("automatic_compatibility", true);
        MOD_ALLOWLIST = builder
                .comment("Only add automatic support for these mod IDs ([] = all mods).")
                .defineListAllowEmpty("mod_allowlist", List.of(), () -> "", value -> value instanceof String);
        // The denylist is applied over the allowlist. A mod named in both gets no automatic
        // support.
        MOD_DENYLIST = builder
                .comment("Never add automatic support for these mod IDs; takes priority over the allowlist.")
                .defineListAllowEmpty("mod_denylist", List.of(), () -> "", value -> value instanceof String);
        builder.pop();

        SPEC = builder.build();
    }

    /**
     * Only holds static config handles, so construction is blocked.
     */
    private NeoForgePostureConfig() {
    }
}
