/*
 * Scales the volume of two combat_evolution execution sounds by the client's configured
 * multiplier. Entity-attached and positional sound events both go through adjustExecutionVolume.
 * It identifies the sound by its registry key and rewrites the event's new volume. Every other
 * sound, and any event from a level whose m_5776_() is false, passes through untouched.
 */
package dev.nire9734.epicfightposture.client;

import dev.nire9734.epicfightposture.PostureClientConfig;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "epicfight_posture_integration", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientSoundEvents {
    /**
     * The two sound ids compared against; only these exact keys are rescaled.
     */
    private static final ResourceLocation CE_EXECUTION_1 =
            ResourceLocation.fromNamespaceAndPath("combat_evolution", "skill.execution1");
    private static final ResourceLocation CE_EXECUTION_2 =
            ResourceLocation.fromNamespaceAndPath("combat_evolution", "skill.execution2");

    private ClientSoundEvents() {
    }

    @SubscribeEvent
    public static void onSoundAtEntity(PlayLevelSoundEvent.AtEntity event) {
        adjustExecutionVolume(event);
    }

    @SubscribeEvent
    public static void onSoundAtPosition(PlayLevelSoundEvent.AtPosition event) {
        adjustExecutionVolume(event);
    }

    private static void adjustExecutionVolume(PlayLevelSoundEvent event) {
        if (!event.getLevel().m_5776_()) {
            return;
        }
        Holder<SoundEvent> sound = event.getSound();
        // Without a sound holder there is nothing to identify, so the event is left alone.
        if (sound == null) {
            return;
        }
        ResourceLocation soundId = ForgeRegistries.SOUND_EVENTS.getKey(sound.m_203334_());
        // equals is called on the constants with soundId as the argument, so a null key just fails
        // to match instead of throwing.
        if (!CE_EXECUTION_1.equals(soundId) && !CE_EXECUTION_2.equals(soundId)) {
            return;
        }
        float multiplier = PostureClientConfig.executionSoundVolumeMultiplier();
        // It multiplies the event's current new volume, so changes made by earlier handlers
        // compound. For example, 0.8 with multiplier 0.5 gives 0.4. The max keeps a negative
        // multiplier from producing a negative volume.
        event.setNewVolume(Math.max(0.0F, event.getNewVolume() * multiplier));
    }
}
