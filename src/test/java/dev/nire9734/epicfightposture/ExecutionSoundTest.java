/* J31: Combat Evolution's execution sounds play on the client at the configured volume; other sounds and server levels are untouched. */
package dev.nire9734.epicfightposture;

import static org.junit.jupiter.api.Assertions.*;

import dev.nire9734.epicfightposture.neoforge.NeoForgePostureClientConfig;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import org.junit.jupiter.api.Test;

/**
 * Registers sound events under their mods' namespaces and posts PlayLevelSoundEvent on NeoForge's
 * bus with the execution volume multiplier set to 0.5. It then reads the volume the listeners
 * leave. Only the two Combat Evolution execution sounds played in the level held in client are
 * scaled. The multiplier is set back to its default in finally because it is shared with other
 * tests.
 */
class ExecutionSoundTest {
    private final Level client = new Level(true);

    /** The sound as its mod registers it. */
    private static Holder<SoundEvent> sound(String namespace, String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
        return Holder.direct(BuiltInRegistries.SOUND_EVENT.register(id, SoundEvent.createVariableRangeEvent(id)));
    }

    private static float played(PlayLevelSoundEvent event) {
        // post returns the same event after every listener has run, so getNewVolume is the final
        // volume.
        return NeoForge.EVENT_BUS.post(event).getNewVolume();
    }

    @Test
    void executionSoundsAreScaledOnTheClientOnly() {
        // Starts the game so the mod's listeners are on the bus before the sounds are registered
        // and posted.
        Arena.game();
        Holder<SoundEvent> execution1 = sound("combat_evolution", "skill.execution1");
        Holder<SoundEvent> execution2 = sound("combat_evolution", "skill.execution2");
        NeoForgePostureClientConfig.setExecutionSoundVolumeMultiplier(0.5);
        try {
            // 1.0 × 0.5 = 0.5.
            assertEquals(0.5f, played(new PlayLevelSoundEvent.AtEntity(new Mob(EntityType.ZOMBIE, client), execution1, 1.0f)), 1e-6);
            // 0.5 × 0.5 = 0.25, so the multiplier scales the requested volume rather than
            // replacing it.
            assertEquals(0.25f, played(new PlayLevelSoundEvent.AtPosition(client, execution2, 0.5f)), 1e-6);
            // A vanilla sound in the same level keeps its volume of 1.0.
            assertEquals(1.0f, played(new PlayLevelSoundEvent.AtPosition(client, sound("minecraft", "entity.zombie.ambient"), 1.0f)));
            // The same execution sound played in the server's overworld is left at 1.0.
            assertEquals(1.0f, played(new PlayLevelSoundEvent.AtPosition(Arena.server().overworld(), execution1, 1.0f)));
        } finally {
            NeoForgePostureClientConfig.setExecutionSoundVolumeMultiplier(NeoForgePostureClientConfig.DEFAULT_EXECUTION_SOUND_VOLUME_MULTIPLIER);
        }
    }
}
