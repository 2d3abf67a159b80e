/*
 * Hooks Combat Evolution's ExecutionHandler in two ways. Two head injections veto canExecute and
 * isBehindTarget when the ExecutionRange policy rejects the executor-target pair. Three argument
 * rewrites replace the ranges used inside tryExecute, tryAssassinate and canPlayerAssassinate with
 * ExecutionRange values. A veto can only force false; when the policy allows, the original method
 * still decides.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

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

@Mixin(value = ExecutionHandler.class, remap = false)
public abstract class NeoForgeExecutionRangeMixin {
    private static final String LOOKED_AT =
        "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;getEntityLookedAt(Lnet/minecraft/world/entity/player/Player;D)Lnet/minecraft/world/entity/LivingEntity;";
    private static final String IN_RANGE =
        "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;targetIsInRange(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;DDD)Z";
    private static final String BEHIND =
        "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;isBehindTarget(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;D)Z";

    /**
     * When allowsExecution is false, canExecute returns false before its body runs. Only the two
     * entities are consulted, never their patches.
     */
    @Inject(method = "canExecute", at = @At("HEAD"), cancellable = true)
    private static void efpi$enforcePvpPolicy(
        LivingEntity executor,
        LivingEntityPatch<?> executorPatch,
        LivingEntity target,
        LivingEntityPatch<?> targetPatch,
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (!ExecutionRange.allowsExecution(executor, target)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Because this targets isBehindTarget itself, every caller is subject to the assassination
     * policy, including the HUD's call, not just the tryAssassinate path.
     */
    @Inject(method = "isBehindTarget", at = @At("HEAD"), cancellable = true)
    private static void efpi$enforceAssassinationPolicy(
        LivingEntity executor,
        LivingEntity target,
        double range,
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (!ExecutionRange.allowsAssassination(executor, target)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * One handler serves both methods. Index 1 is the look range passed to getEntityLookedAt.
     */
    @ModifyArg(method = {"tryExecute", "tryAssassinate"}, at = @At(value = "INVOKE", target = LOOKED_AT), index = 1, require = 0)
    private static double efpi$lookRange(Player player, double range) {
        return ExecutionRange.scaled(player, range);
    }

    /**
     * Only the maximum range at index 3 is replaced, and it is scaled using the target as well as
     * the player.
     */
    @ModifyArg(method = "tryExecute", at = @At(value = "INVOKE", target = IN_RANGE), index = 3, require = 0)
    private static double efpi$executionRange(
        LivingEntity player,
        LivingEntity target,
        double minRange,
        double maxRange,
        double angle
    ) {
        return ExecutionRange.scaledToTarget(player, target, maxRange);
    }

    /**
     * Rewrites isBehindTarget's range before the call. The head injection above may still reject
     * the pair whatever the range.
     */
    @ModifyArg(method = {"tryAssassinate", "canPlayerAssassinate"}, at = @At(value = "INVOKE", target = BEHIND), index = 2, require = 0)
    private static double efpi$assassinationRange(LivingEntity player, LivingEntity target, double range) {
        return ExecutionRange.scaledToTarget(player, target, range);
    }
}
