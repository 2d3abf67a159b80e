/*
 * Routes two PlayerPatch steps through the defense hooks. Each server tick, the stamina write in
 * serverTick goes through applyNaturalStaminaChange instead of setStamina directly. The resource
 * check inside consumeForSkill is run as usual and its result is passed to
 * observePaymentPredicate.
 */
package dev.nire9734.epicfightposture.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.nire9734.epicfightposture.EpicFightDefenseHooks;
import dev.nire9734.epicfightposture.PostureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/**
 * 把 EF 服务端每刻的体力写入交给防御钩子处理，并观察技能消耗时的资源判定结果。
 */
@Mixin(value = PlayerPatch.class, remap = false)
public abstract class PvpStaminaRegenerationMixin {

    /**
     * Lets the defense hooks decide how the natural stamina change is applied.
     */
    @WrapOperation(
            method = "serverTick",
            at = @At(value = "INVOKE",
                     target = "Lyesman/epicfight/world/capabilities/entitypatch/player/PlayerPatch;"
                            + "setStamina(F)V"))
    private void efpi$delayNaturalRecovery(
            PlayerPatch<?> patch,
            float displayedStamina,
            Operation<Void> original) {
        // setStamina runs only if the hooks call the given callback, which they may call with a
        // changed value; if they never call it, no stamina is written from this call that tick.
        PostureManager.defenseHooks().applyNaturalStaminaChange(
                patch, displayedStamina, value -> original.call(patch, value));
    }

    @WrapOperation(
            method = "consumeForSkill",
            at = @At(value = "INVOKE",
                     target = "Lyesman/epicfight/skill/Skill$Resource$ResourcePredicate;"
                            + "canExecute(Lyesman/epicfight/skill/SkillContainer;"
                            + "Lyesman/epicfight/world/capabilities/entitypatch/player/PlayerPatch;F)Z"),
            require = 0)
    private boolean efpi$observeGuardPayment(
            Skill.Resource.ResourcePredicate predicate,
            SkillContainer container,
            PlayerPatch<?> patch,
            float amount,
            Operation<Boolean> original) {
        // The original predicate is always evaluated first with the unchanged amount; the hook
        // sees that result and returns the boolean consumeForSkill will use. Because require = 0,
        // a missing call site leaves consumeForSkill unwrapped.
        return EpicFightDefenseHooks.observePaymentPredicate(
                predicate, container, patch,
                original.call(predicate, container, patch, amount));
    }

}
