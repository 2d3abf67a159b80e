/*
 * Applies the same look-range substitution as the HUD mixin to the key handler's input path. The
 * entity picked on key press is therefore searched with the range from ExecutionRange.scaled
 * rather than the handler's own value.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import dev.nire9734.epicfightposture.ExecutionRange;

import net.minecraft.world.entity.player.Player;
import net.shelmarow.combat_evolution.key.CEKeyHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = CEKeyHandler.class, remap = false)
public abstract class NeoForgeExecutionKeyRangeMixin {
    private static final String LOOKED_AT = "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;getEntityLookedAt(Lnet/minecraft/world/entity/player/Player;D)Lnet/minecraft/world/entity/LivingEntity;";
    private static final String IN_RANGE = "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;targetIsInRange(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;DDD)Z";
    private static final String BEHIND = "Lnet/shelmarow/combat_evolution/execution/ExecutionHandler;isBehindTarget(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;D)Z";

    /**
     * Index 1 is the double range argument of getEntityLookedAt. The player is passed along so
     * ExecutionRange.scaled can take the looking player into account.
     */
    @ModifyArg(method = "onKeyInput", at = @At(value = "INVOKE", target = LOOKED_AT), index = 1, require = 0)
    private static double efpi$keyLookRange(Player player, double range) {
        return ExecutionRange.scaled(player, range);
    }
}
