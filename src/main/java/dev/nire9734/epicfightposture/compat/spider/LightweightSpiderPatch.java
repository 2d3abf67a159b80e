/*
 * Gives a plain LivingEntity Epic Fight spider behaviour: spider idle and death animations, a
 * neutral faction, and Combat Evolution execution hooks. Every combat and render hook checks
 * compatibilityEnabled first, which looks at the wrapped entity's m_6095_() value in
 * VanillaHumanoidCompat. When that check fails, stuns are refused and no hit animation is given.
 * Rendering is not overridden, execution is denied, and execution types pass through unchanged.
 * Execution checks go on to SpiderExecutionSupport, which also requires a SpiderArmature.
 */
package dev.nire9734.epicfightposture.compat.spider;

import dev.nire9734.epicfightposture.compat.humanoid.HumanoidRenderState;
import dev.nire9734.epicfightposture.compat.humanoid.VanillaHumanoidCompat;

import net.minecraft.world.entity.LivingEntity;
import net.shelmarow.combat_evolution.ai.iml.CustomExecuteEntity;
import net.shelmarow.combat_evolution.execution.ExecutionTypeManager;

import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.entitypatch.Faction;
import yesman.epicfight.world.capabilities.entitypatch.Factions;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.StunType;

public final class LightweightSpiderPatch extends LivingEntityPatch<LivingEntity> implements CustomExecuteEntity {
    @Override
    protected void initAnimator(Animator animator) {
        // The base setup runs first, and the two spider entries are added after it.
        super.initAnimator(animator);
        animator.addLivingAnimation(LivingMotions.IDLE, Animations.SPIDER_IDLE);
        animator.addLivingAnimation(LivingMotions.DEATH, Animations.SPIDER_DEATH);
    }

    @Override
    public void updateMotion(boolean considerInaction) {
        // Only two motions are ever chosen: DEATH when m_21223_() is at or below zero, otherwise
        // IDLE, so movement never selects a walking motion.
        this.currentLivingMotion = this.original.m_21223_() <= 0.0F ? LivingMotions.DEATH : LivingMotions.IDLE;
        // The composite motion mirrors the living motion, so no separate layered motion is ever
        // active.
        this.currentCompositeMotion = this.currentLivingMotion;
    }

    @Override
    public boolean applyStun(StunType stunType, float stunTime) {
        // Only NEUTRALIZE reaches super.applyStun; any other type short-circuits to false without
        // calling super.
        return this.compatibilityEnabled() && stunType == StunType.NEUTRALIZE && super.applyStun(stunType, stunTime);
    }

    @Override
    public AssetAccessor<? extends StaticAnimation> getHitAnimation(StunType stunType) {
        // This matches applyStun: only NEUTRALIZE gets SPIDER_NEUTRALIZED, and every other case
        // returns null.
        return this.compatibilityEnabled() && stunType == StunType.NEUTRALIZE
                ? Animations.SPIDER_NEUTRALIZED : null;
    }

    @Override
    public boolean overrideRender() {
        // Both the compatibility flag and HumanoidRenderState.shouldOverride for the wrapped
        // entity must hold.
        return this.compatibilityEnabled() && HumanoidRenderState.shouldOverride(this.original);
    }

    @Override
    public Faction getFaction() {
        return Factions.NEUTRAL;
    }

    @Override
    public boolean canBeExecuted(LivingEntityPatch<?> executorPatch) {
        return this.compatibilityEnabled() && SpiderExecutionSupport.isCompatible(this);
    }

    @Override
    public boolean canUseCustomType(LivingEntityPatch<?> executorPatch, ExecutionTypeManager.Type originalType) {
        // A null originalType is rejected before the armature check, so getExecutionType is never
        // asked to replace nothing.
        return this.compatibilityEnabled() && originalType != null
                && SpiderExecutionSupport.isCompatible(this);
    }

    /**
     * Only the victim animation needs replacement; the shared executor animation remains valid.
     */
    @Override
    public ExecutionTypeManager.Type getExecutionType(LivingEntityPatch<?> executorPatch,
                                                      ExecutionTypeManager.Type originalType) {
        // When disabled, originalType comes back as is; replaceVictimAnimation also returns it
        // unchanged on null or an incompatible patch.
        return this.compatibilityEnabled()
                ? SpiderExecutionSupport.replaceVictimAnimation(this, originalType) : originalType;
    }

    @Override
    public boolean canBeAssassinate(LivingEntityPatch<?> executorPatch, LivingEntityPatch<?> targetPatch) {
        // Assassination is refused for every executor and target.
        return false;
    }

    private boolean compatibilityEnabled() {
        // The null check on original prevents calling m_6095_() on a missing entity; every gated
        // hook above goes through here.
        return this.original != null
                && VanillaHumanoidCompat.isCompatibilityEnabled(this.original.m_6095_());
    }
}
