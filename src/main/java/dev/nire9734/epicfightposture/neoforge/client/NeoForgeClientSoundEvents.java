/*
 * Scales the volume of the two combat_evolution execution sounds on the client by a configured
 * multiplier. Entity-bound and position-bound play events both go through one shared adjuster. The
 * adjuster ignores server-side levels and leaves every other sound alone.
 */
package dev.nire9734.epicfightposture.neoforge.client;

import dev.nire9734.epicfightposture.neoforge.NeoForgePostureClientConfig;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

@EventBusSubscriber(modid = "epicfight_posture_integration", value = Dist.CLIENT)
public final class NeoForgeClientSoundEvents {
    private static final ResourceLocation EXECUTION_1 =
        ResourceLocation.fromNamespaceAndPath("combat_evolution", "skill.execution1");
    private static final ResourceLocation EXECUTION_2 =
        ResourceLocation.fromNamespaceAndPath("combat_evolution", "skill.execution2");

    @SubscribeEvent
    public static void onSoundAtEntity(PlayLevelSoundEvent.AtEntity event) {
        adjustVolume(event);
    }

    @SubscribeEvent
    public static void onSoundAtPosition(PlayLevelSoundEvent.AtPosition event) {
        adjustVolume(event);
    }

    private static void adjustVolume(PlayLevelSoundEvent event) {
        // Events fired for a server level are left untouched, so only client playback is scaled.
        if (!event.getLevel().isClientSide()) return;
        Holder<SoundEvent> sound = event.getSound();
        if (sound == null) return;

        // A null key fails both equals checks below, so an unregistered sound passes through
        // unchanged.
        ResourceLocation id = BuiltInRegistries.SOUND_EVENT.getKey(sound.value());
        if (!EXECUTION_1.equals(id) && !EXECUTION_2.equals(id)) return;

        // The multiplier is read on each matching event, not cached here.
        float multiplier = NeoForgePostureClientConfig.executionSoundVolumeMultiplier();
        // The product is clamped at zero, so a negative multiplier silences the sound. For
        // example, a current volume of 0.8 times -1.0 gives 0.0, while times 0.5 it gives 0.4. The
        // factor applies to whatever new volume earlier listeners left.
        event.setNewVolume(Math.max(0.0F, event.getNewVolume() * multiplier));
    }

    private NeoForgeClientSoundEvents() {}
}
