/*
 * Rescales the reach distances that the execution HUD hands to ExecutionHandler on each client
 * tick by rewriting one argument of each call just before it runs. The look-up range goes through
 * ExecutionRange.scaled for the player. The execution and behind-target ranges go through
 * ExecutionRange.scaledToTarget, so they can also depend on the target. With require = 0, a call
 * site that cannot be found leaves the HUD's original range in place instead of failing to apply.
 */
package dev.nire9734.epicfightposture.mixin.client;

import dev.nire9734.epicfightposture.ExecutionRange;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.shelmarow.combat_evolution.client.hud.execution.ExecutionHUD;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = ExecutionHUD.class, remap = false)
public abstract class ExecutionHudRangeMixin {
    private static final String LOOKED_AT = "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;getEntityLookedAt(Lnet/minecraft/world/entity/player/Player;D)Lnet/minecraft/world/entity/LivingEntity;";
    private static final String IN_RANGE = "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;targetIsInRange(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;DDD)Z";
    private static final String BEHIND = "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;isBehindTarget(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;D)Z";

    @ModifyArg(method = "onPlayerClientTick", at = @At(value = "INVOKE", target = LOOKED_AT), index = 1, require = 0)
    private static double efpi$hudLookRange(Player player, double range) {
        return ExecutionRange.scaled(player, range);
    }

    /**
     * Index 3 is maxRange, so only the upper bound is scaled; minRange and angle are received only
     * because the handler must match the target's parameter list, and they pass through unchanged.
     */
    @ModifyArg(method = "onPlayerClientTick", at = @At(value = "INVOKE", target = IN_RANGE), index = 3, require = 0)
    private static double efpi$hudExecutionRange(LivingEntity player, LivingEntity target, double minRange, double maxRange, double angle) {
        return ExecutionRange.scaledToTarget(player, target, maxRange);
    }

    /**
     * Index 2 is the range after the two entities, so the behind-target check uses the same
     * target-aware scaling as the execution range.
     */
    @ModifyArg(method = "onPlayerClientTick", at = @At(value = "INVOKE", target = BEHIND), index = 2, require = 0)
    private static double efpi$hudAssassinationRange(LivingEntity player, LivingEntity target, double range) {
        return ExecutionRange.scaledToTarget(player, target, range);
    }
}
