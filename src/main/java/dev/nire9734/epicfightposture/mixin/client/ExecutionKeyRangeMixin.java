/*
 * Applies the HUD's look-range scaling to the entity lookup done when the execution key is
 * handled, so the key press and the HUD both use ExecutionRange.scaled to pick the targeted
 * entity. Only the double range argument of getEntityLookedAt is replaced. With require = 0 the
 * handler still loads if that call is absent.
 */
package dev.nire9734.epicfightposture.mixin.client;

import dev.nire9734.epicfightposture.ExecutionRange;

import net.minecraft.world.entity.player.Player;
import net.shelmarow.combat_evolution.key.CEKeyHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = CEKeyHandler.class, remap = false)
public abstract class ExecutionKeyRangeMixin {
    private static final String LOOKED_AT = "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;getEntityLookedAt(Lnet/minecraft/world/entity/player/Player;D)Lnet/minecraft/world/entity/LivingEntity;";
    private static final String IN_RANGE = "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;targetIsInRange(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;DDD)Z";
    private static final String BEHIND = "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;isBehindTarget(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;D)Z";

    /**
     * The Player argument is received alongside the range at index 1 so the scaled distance can
     * depend on who pressed the key.
     */
    @ModifyArg(method = "onKeyInput", at = @At(value = "INVOKE", target = LOOKED_AT), index = 1, require = 0)
    private static double efpi$keyLookRange(Player player, double range) {
        return ExecutionRange.scaled(player, range);
    }
}
