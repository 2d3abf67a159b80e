/*
 * Hooks Epic Fight's PlayerPatch at two call sites and passes both through this mod's defense
 * hooks. The stamina write made during the server pre-tick is handed to the hooks, which pass on
 * the value to store. The resource check made while a skill pays its cost runs unchanged and is
 * then shown to a hook that may replace its verdict.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.nire9734.epicfightposture.EpicFightDefenseHooks;
import dev.nire9734.epicfightposture.NeoForgePostureServerEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

@Mixin(value = PlayerPatch.class, remap = false)
public abstract class PvpStaminaRegenerationMixin {
    @WrapOperation(
            method = "preTickServer",
            at = @At(value = "INVOKE", target = "Lyesman/epicfight/world/capabilities/entitypatch/player/PlayerPatch;setStamina(F)V")
    )
    private void efpi$delayNaturalRecovery(PlayerPatch<?> patch, float value, Operation<Void> original) {
        NeoForgePostureServerEvents.defenseHooks().applyNaturalStaminaChange(patch, value, next -> original.call(patch, next));
    }

    /**
     * With require = 0 the mixin still applies when consumeForSkill has no matching canExecute
     * call, and in that case payments are simply not observed.
     */
    @WrapOperation(
            method = "consumeForSkill",
            at = @At(value = "INVOKE", target = "Lyesman/epicfight/skill/Skill$Resource$ResourcePredicate;canExecute(Lyesman/epicfight/skill/SkillContainer;Lyesman/epicfight/world/capabilities/entitypatch/player/PlayerPatch;F)Z"),
            require = 0
    )
    private boolean efpi$observeGuardPayment(Skill.Resource.ResourcePredicate predicate, SkillContainer container, PlayerPatch<?> patch, float amount, Operation<Boolean> original) {
        // The original predicate runs first with its arguments unchanged, and its boolean is
        // passed to observePaymentPredicate, whose return becomes the result; the amount itself is
        // not forwarded to the hook.
        return EpicFightDefenseHooks.observePaymentPredicate(predicate, container, patch, original.call(predicate, container, patch, amount));
    }
}
