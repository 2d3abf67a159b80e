/*
 * Registers one animation in the spider execution slot during the animation registry event, built
 * as ProceduralSpiderExecutionAnimation on the spider armature, and keeps its accessor in
 * SPIDER_EXECUTED.
 */
package dev.nire9734.epicfightposture.neoforge.animation;

import dev.nire9734.epicfightposture.animation.ProceduralSpiderExecutionAnimation;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.shelmarow.combat_evolution.gameassets.animation.ExecutionHitAnimation;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.gameasset.Armatures;

/**
 * Binds the spider {@code spider/skill/execution/executed} slot to
 * {@link ProceduralSpiderExecutionAnimation}.
 */
@EventBusSubscriber(modid = "epicfight_posture_integration", bus = EventBusSubscriber.Bus.MOD)
public final class NeoForgePostureAnimations {
    /**
     * Null until the registry event has run build, so it must not be read earlier.
     */
    public static AnimationManager.AnimationAccessor<ExecutionHitAnimation> SPIDER_EXECUTED;

    /**
     * Lowest priority, so this listener runs after higher-priority listeners of the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void registerAnimations(AnimationManager.AnimationRegistryEvent event) {
        event.newBuilder("epicfight_posture_integration", NeoForgePostureAnimations::build);
    }

    private static void build(AnimationManager.AnimationBuilder builder) {
        SPIDER_EXECUTED = builder.nextAccessor("spider/skill/execution/executed",
                accessor -> new ProceduralSpiderExecutionAnimation(0.08F, accessor,
                        Armatures.SPIDER));
    }

    private NeoForgePostureAnimations() {}
}
