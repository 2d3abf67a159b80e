/*
 * Changes execution and assassination in ExecutionHandler. Two HEAD injections force canExecute
 * and isBehindTarget to return false when ExecutionRange denies the pair, so policy is checked
 * before any distance test. Three ModifyArg hooks replace the range arguments passed to
 * getEntityLookedAt, targetIsInRange and isBehindTarget with values from ExecutionRange. Because
 * require = 0, a call site that is missing leaves that method unscaled instead of failing the
 * mixin.
 */
package dev.nire9734.epicfightposture.mixin;

import dev.nire9734.epicfightposture.ExecutionRange;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.shelmarow.combat_evolution.execution.ExecutionHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * 处决与暗杀：先检查 PvP 策略，再按 ExecutionRange 缩放视线与距离判定。
 */
@Mixin(value = ExecutionHandler.class, remap = false)
public abstract class ExecutionRangeMixin {

    /**
     * These descriptors must match the called signatures exactly; otherwise the ModifyArg hooks
     * match nothing, and with require = 0 that happens silently.
     */
    private static final String LOOKED_AT =
            "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;"
                    + "getEntityLookedAt(Lnet/minecraft/world/entity/player/Player;D)"
                    + "Lnet/minecraft/world/entity/LivingEntity;";

    private static final String IN_RANGE =
            "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;"
                    + "targetIsInRange(Lnet/minecraft/world/entity/LivingEntity;"
                    + "Lnet/minecraft/world/entity/LivingEntity;DDD)Z";

    private static final String BEHIND =
            "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;"
                    + "isBehindTarget(Lnet/minecraft/world/entity/LivingEntity;"
                    + "Lnet/minecraft/world/entity/LivingEntity;D)Z";

    /** 策略不允许处决时直接返回 false。 */
    @Inject(method = "canExecute", at = @At("HEAD"), cancellable = true)
    private static void efpi$enforcePvpPolicy(
            LivingEntity executor,
            LivingEntityPatch<?> executorPatch,
            LivingEntity target,
            LivingEntityPatch<?> targetPatch,
            CallbackInfoReturnable<Boolean> cir) {
        if (!ExecutionRange.allowsExecution(executor, target)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * A denied assassination returns false whatever the range; at calls from tryAssassinate and
     * canPlayerAssassinate, the range argument has already been replaced by
     * efpi$assassinationRange.
     */
    @Inject(method = "isBehindTarget", at = @At("HEAD"), cancellable = true)
    private static void efpi$enforceAssassinationPolicy(
            LivingEntity executor,
            LivingEntity target,
            double range,
            CallbackInfoReturnable<Boolean> cir) {
        if (!ExecutionRange.allowsAssassination(executor, target)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Index 1 is the double distance of getEntityLookedAt; only the player is passed for scaling,
     * because no target is known before the look-up.
     */
    @ModifyArg(
            method = {"tryExecute", "tryAssassinate"},
            at = @At(value = "INVOKE", target = LOOKED_AT),
            index = 1,
            require = 0)
    private static double efpi$lookRange(Player player, double range) {
        return ExecutionRange.scaled(player, range);
    }

    /**
     * Index 3 is maxRange among (player, target, minRange, maxRange, angle), so only the upper
     * bound is scaled, by player and target, while minRange and angle pass through unchanged.
     */
    @ModifyArg(
            method = "tryExecute",
            at = @At(value = "INVOKE", target = IN_RANGE),
            index = 3,
            require = 0)
    private static double efpi$executionRange(LivingEntity player, LivingEntity target,
                                              double minRange, double maxRange, double angle) {
        return ExecutionRange.scaledToTarget(player, target, maxRange);
    }

    /**
     * Index 2 is the range of isBehindTarget, scaled by both entities.
     */
    @ModifyArg(
            method = {"tryAssassinate", "canPlayerAssassinate"},
            at = @At(value = "INVOKE", target = BEHIND),
            index = 2,
            require = 0)
    private static double efpi$assassinationRange(LivingEntity player, LivingEntity target, double range) {
        return ExecutionRange.scaledToTarget(player, target, range);
    }
}
