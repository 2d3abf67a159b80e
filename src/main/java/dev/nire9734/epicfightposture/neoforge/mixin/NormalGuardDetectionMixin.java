/*
 * Hooks the guard routine of both GuardSkill and ParryingSkill on the server to hand guard costs
 * and outcomes to the posture defense hooks. The first hook wraps the stamina consumption call so
 * payGuard decides what is actually charged and can still call the original with its own amount.
 * The second observes the block type as the guard routine first stores it and reports the outcome
 * without changing it. Both read the guard method's own arguments (container, item capability,
 * player patch, damage event, knockback, impact, advanced flag), which the extra trailing handler
 * parameters capture.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.nire9734.epicfightposture.NeoForgePostureServerEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import yesman.epicfight.api.event.types.entity.TakeDamageEvent;
import yesman.epicfight.registry.entries.EpicFightSkillDataKeys;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.guard.GuardSkill;
import yesman.epicfight.skill.guard.ParryingSkill;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

@Mixin(value = {GuardSkill.class, ParryingSkill.class}, remap = false)
public abstract class NormalGuardDetectionMixin {
    // Targets the consumeForSkill call inside guard; the wrapped call's result becomes the guard
    // method's view of whether the cost was paid.
    @WrapOperation(method = "guard",
                   at = @At(value = "INVOKE",
                            target = "Lyesman/epicfight/world/capabilities/entitypatch/player/ServerPlayerPatch;consumeForSkill(Lyesman/epicfight/skill/Skill;Lyesman/epicfight/skill/Skill$Resource;F)Z"))
    private boolean efpi$replacePvpGuardCost(ServerPlayerPatch playerPatch, Skill skill,
                                             Skill.Resource resource, float consume,
                                             Operation<Boolean> original,
                                             SkillContainer container,
                                             CapabilityItem itemCapability,
                                             ServerPlayerPatch actualPatch,
                                             TakeDamageEvent.Income event, float knockback,
                                             float impact, boolean advanced) {
        // The lambda lets payGuard run the original consumption with a substituted amount, or skip
        // it; offender, damage source, impact, advanced flag and parry state give it the context
        // to choose.
        return NeoForgePostureServerEvents.defenseHooks().payGuard(
                playerPatch, skill, resource, consume,
                amount -> original.call(playerPatch, skill, resource, amount),
                GuardSkill.getOffender(event.getDamageSource()), event.getDamageSource(),
                impact, advanced, event.isParried());
    }

    // Fires at the first store into a BlockType local, so it sees the guard's initial
    // classification.
    @ModifyVariable(method = "guard",
                    at = @At("STORE"), ordinal = 0)
    private GuardSkill.BlockType efpi$onNormalGuard(GuardSkill.BlockType blockType,
                                                    SkillContainer container,
                                                    CapabilityItem itemCapability,
                                                    ServerPlayerPatch actualPatch,
                                                    TakeDamageEvent.Income event, float knockback,
                                                    float impact,
                                                    boolean advanced) {
        // The boolean argument is true only for a plain GUARD block, and the callback lets the
        // hooks clear the skill's PENALTY data to 0 with sync to the client.
        NeoForgePostureServerEvents.defenseHooks().onGuardOutcome(
                GuardSkill.getOffender(event.getDamageSource()),
                actualPatch.getOriginal(),
                event.getDamageSource(), impact,
                advanced, container.getSkill(), event.isParried(),
                blockType == GuardSkill.BlockType.GUARD,
                () -> container.getDataManager().setDataSync(
                        EpicFightSkillDataKeys.PENALTY, 0.0F));
        // Returned unchanged, so the guard proceeds with Epic Fight's original block type.
        return blockType;
    }
}
