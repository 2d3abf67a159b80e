/*
 * Declares the client config spec, with a hud section for mob health bar visibility and a sound
 * section for the execution sound volume multiplier, built once in the static initializer. The
 * getters return the defaults while the config cannot yet be read. The setters change the
 * in-memory values only, and save writes both values back.
 */
package dev.nire9734.epicfightposture.neoforge;

import dev.nire9734.epicfightposture.client.PostureHudPolicy;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class NeoForgePostureClientConfig {
    /**
     * Also used as the fallback in executionSoundVolumeMultiplier, so the definition and the
     * fallback stay equal.
     */
    public static final double DEFAULT_EXECUTION_SOUND_VOLUME_MULTIPLIER = 0.7D;
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.EnumValue<PostureHudPolicy.Visibility>
            MOB_HEALTH_BAR_VISIBILITY;
    public static final ModConfigSpec.DoubleValue EXECUTION_SOUND_VOLUME_MULTIPLIER;

    static {
        final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // push and pop nest the following keys under a "hud" table, and later a "sound" table, in
        // client.toml.
        builder.push("hud");
        MOB_HEALTH_BAR_VISIBILITY = builder
                .comment("When to show HP and posture bars added by this mod.")
                .defineEnum("mob_health_bar_visibility",
                        PostureHudPolicy.Visibility.DAMAGED_ONLY);
        builder.pop();
        builder.push("sound");
        EXECUTION_SOUND_VOLUME_MULTIPLIER = builder
                .comment("Volume of execution sound effects.",
                        "1.0 = normal, 0.5 = half, 0.0 = muted.")
                .defineInRange("execution_sound_volume_multiplier",
                        DEFAULT_EXECUTION_SOUND_VOLUME_MULTIPLIER, 0.0D, 1.0D);
        builder.pop();
        SPEC = builder.build();
    }

    public static float executionSoundVolumeMultiplier() {
        try {
            return ((Double) EXECUTION_SOUND_VOLUME_MULTIPLIER.get()).floatValue();
        } catch (final IllegalStateException ignored) {
            // The config value throws before it is loaded; use the default then.
            return (float) DEFAULT_EXECUTION_SOUND_VOLUME_MULTIPLIER;
        }
    }

    /**
     * The client config can throw before it is loaded. Treat that startup
     * state as the default.
     */
    public static PostureHudPolicy.Visibility mobHealthBarVisibility() {
        try {
            return MOB_HEALTH_BAR_VISIBILITY.get();
        } catch (final IllegalStateException ignored) {
            // Matches the default given to defineEnum above.
            return PostureHudPolicy.Visibility.DAMAGED_ONLY;
        }
    }

    public static void setMobHealthBarVisibility(final PostureHudPolicy.Visibility visibility) {
        // Changes the value in memory only. Call save to persist it.
        MOB_HEALTH_BAR_VISIBILITY.set(visibility);
    }

    public static void setExecutionSoundVolumeMultiplier(final double value) {
        // Clamped into the config's range. For example, 1.5 is stored as 1.0 and -0.2 as 0.0.
        EXECUTION_SOUND_VOLUME_MULTIPLIER.set(Math.max(0.0D,
                Math.min(1.0D, value)));
    }

    public static void save() {
        MOB_HEALTH_BAR_VISIBILITY.save();
        EXECUTION_SOUND_VOLUME_MULTIPLIER.save();
    }

    private NeoForgePostureClientConfig() {}
}
