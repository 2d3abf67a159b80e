/*
 * Registers one animation on the mod event bus. When the animation registry event fires, it opens
 * a builder under the mod's namespace and stores in SPIDER_EXECUTED the accessor for a procedural
 * spider execution-hit clip with a 0.08 transition time. The field stays null until that event has
 * run.
 */
package dev.nire9734.epicfightposture.animation;

import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.shelmarow.combat_evolution.gameassets.animation.ExecutionHitAnimation;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.gameasset.Armatures;

@Mod.EventBusSubscriber(modid = "epicfight_posture_integration", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PostureAnimations {
    public static AnimationManager.AnimationAccessor<ExecutionHitAnimation> SPIDER_EXECUTED;

    private PostureAnimations() {
    }

    /**
     * LOWEST priority runs this after any higher-priority listeners of the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void registerAnimations(AnimationManager.AnimationRegistryEvent event) {
        event.newBuilder("epicfight_posture_integration", PostureAnimations::build);
    }

    private static void build(AnimationManager.AnimationBuilder builder) {
        SPIDER_EXECUTED = builder.nextAccessor("spider/skill/execution/executed", accessor ->
                new ProceduralSpiderExecutionAnimation(0.08F, accessor, Armatures.SPIDER));
    }
}
