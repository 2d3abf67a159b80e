/*
 * Rewrites the range arguments that the Combat Evolution execution HUD passes to ExecutionHandler
 * during its client tick. The HUD's look, execution and assassination checks then use
 * ExecutionRange values instead of the literals it would pass. Each injector has require = 0, so a
 * call site that is not found is skipped without failing the mixin.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import dev.nire9734.epicfightposture.ExecutionRange;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.shelmarow.combat_evolution.client.hud.execution.ExecutionHUD;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = ExecutionHUD.class, remap = false)
public abstract class NeoForgeExecutionHudRangeMixin {
    /**
     * Descriptors of the ExecutionHandler calls whose arguments are replaced. They must match the
     * target signatures exactly, or the injectors match nothing.
     */
    private static final String LOOKED_AT = "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;getEntityLookedAt(Lnet/minecraft/world/entity/player/Player;D)Lnet/minecraft/world/entity/LivingEntity;";
    private static final String IN_RANGE = "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;targetIsInRange(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;DDD)Z";
    private static final String BEHIND = "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;isBehindTarget(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;D)Z";

    @ModifyArg(method = "onPlayerClientTick", at = @At(value = "INVOKE", target = LOOKED_AT), index = 1, require = 0)
    private static double efpi$hudLookRange(Player player, double range) {
        return ExecutionRange.scaled(player, range);
    }

    /**
     * Index 3 is the fourth argument of targetIsInRange, the maximum range. The minimum range and
     * the angle pass through unchanged.
     */
    @ModifyArg(method = "onPlayerClientTick", at = @At(value = "INVOKE", target = IN_RANGE), index = 3, require = 0)
    private static double efpi$hudExecutionRange(LivingEntity player, LivingEntity target, double minRange,
                                                  double maxRange, double angle) {
        return ExecutionRange.scaledToTarget(player, target, maxRange);
    }

    /**
     * Index 2 is isBehindTarget's range. The call is still subject to the assassination policy
     * veto injected at the head of that method.
     */
    @ModifyArg(method = "onPlayerClientTick", at = @At(value = "INVOKE", target = BEHIND), index = 2, require = 0)
    private static double efpi$hudAssassinationRange(LivingEntity player, LivingEntity target, double range) {
        return ExecutionRange.scaledToTarget(player, target, range);
    }
}
