/*
 * Defines a client config spec with one option, a volume multiplier for execution sounds in the
 * "sound" section, and gives static methods to read, set and save it. The static block must define
 * the value before build() so SPEC contains it.
 */
package dev.nire9734.epicfightposture;

import net.minecraftforge.common.ForgeConfigSpec;

public final class PostureClientConfig {
    public static final double DEFAULT_EXECUTION_SOUND_VOLUME_MULTIPLIER = 0.7D;

    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec.DoubleValue EXECUTION_SOUND_VOLUME_MULTIPLIER;
    public static final ForgeConfigSpec SPEC;

    static {
        BUILDER.push("sound");
        EXECUTION_SOUND_VOLUME_MULTIPLIER = BUILDER
                .comment("Client-side volume multiplier for Combat Evolution execution sound effects.",
                        "1.0 = Combat Evolution's original volume, 0.5 = half volume, 0.0 = muted.")
                .defineInRange("execution_sound_volume_multiplier", DEFAULT_EXECUTION_SOUND_VOLUME_MULTIPLIER, 0.0D, 1.0D);
        BUILDER.pop();
        SPEC = BUILDER.build();
    }

    private PostureClientConfig() {
    }

    public static float executionSoundVolumeMultiplier() {
        try {
            // Reading can throw IllegalStateException, for example before the config is loaded;
            // the default 0.7 is returned then.
            return EXECUTION_SOUND_VOLUME_MULTIPLIER.get().floatValue();
        } catch (IllegalStateException ignored) {
            return (float)DEFAULT_EXECUTION_SOUND_VOLUME_MULTIPLIER;
        }
    }

    public static void setExecutionSoundVolumeMultiplier(double value) {
        // Clamped to the same 0 to 1 range the spec declares, so 1.5 is stored as 1.0 and -0.2 as
        // 0.0.
        double clamped = Math.max(0.0D, Math.min(1.0D, value));
        EXECUTION_SOUND_VOLUME_MULTIPLIER.set(clamped);
    }

    public static void save() {
        EXECUTION_SOUND_VOLUME_MULTIPLIER.save();
    }
}
