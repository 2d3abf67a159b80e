/*
 * Hooks into the guard method shared by GuardSkill and ParryingSkill. The consumeForSkill call
 * that pays the guard cost is wrapped so the defense hooks decide the payment, and they may call
 * the original with a different amount. The BlockType local is watched when it is stored, so the
 * block or parry outcome is reported as soon as it is known. Both handlers also receive guard's
 * own parameters so they can reach the attack event.
 */
package dev.nire9734.epicfightposture.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.nire9734.epicfightposture.PostureManager;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.SkillDataKeys;
import yesman.epicfight.skill.guard.GuardSkill;
import yesman.epicfight.skill.guard.ParryingSkill;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.entity.eventlistener.TakeDamageEvent;

/**
 * Routes the guard cost and the outcome of normal block/parry through the defense hooks.
 */
@Mixin(value = {GuardSkill.class, ParryingSkill.class}, remap = false)
public abstract class NormalGuardDetectionMixin {

    // The hooks get the original cost plus a callback that runs the real consumeForSkill with any
    // amount, and the boolean they return replaces that call's result; the offender comes from the
    // event's damage source.
    @WrapOperation(
            method = "guard",
            at = @At(value = "INVOKE",
                     target = "Lyesman/epicfight/world/capabilities/entitypatch/player/ServerPlayerPatch;"
                            + "consumeForSkill(Lyesman/epicfight/skill/Skill;Lyesman/epicfight/skill/Skill$Resource;F)Z"))
    private boolean efpi$replacePvpGuardCost(
            ServerPlayerPatch patch, Skill skill, Skill.Resource resource, float originalCost,
            Operation<Boolean> original, SkillContainer container, CapabilityItem itemCapability,
            TakeDamageEvent.Attack event, float knockback, float impact, boolean advanced) {
        return PostureManager.defenseHooks().payGuard(patch, skill, resource, originalCost,
                amount -> original.call(patch, skill, resource, amount),
                GuardSkill.getOffender(event.getDamageSource()), event.getDamageSource(),
                impact, advanced, event.isParried());
    }

    // 在 BlockType 写入局部变量时上报普通格挡/弹反结果。
    @ModifyVariable(method = "guard", at = @At("STORE"), ordinal = 0)
    private GuardSkill.BlockType efpi$onNormalGuard(
            GuardSkill.BlockType blockType, SkillContainer container,
            CapabilityItem itemCapability, TakeDamageEvent.Attack event,
            float knockback, float impact, boolean advanced) {
        // ordinal 0 means the first BlockType local; the guard flag is true only for
        // BlockType.GUARD, and the last argument, if the hooks run it, sets the synced PENALTY
        // skill data to 0.
        PostureManager.defenseHooks().onGuardOutcome(
                GuardSkill.getOffender(event.getDamageSource()),
                (Player) event.getPlayerPatch().getOriginal(), event.getDamageSource(), impact, advanced,
                container.getSkill(), event.isParried(), blockType == GuardSkill.BlockType.GUARD,
                () -> container.getDataManager().setDataSync(SkillDataKeys.PENALTY.get(), 0.0F));
        // The stored value is returned unchanged, so this hook only observes the outcome.
        return blockType;
    }
}
