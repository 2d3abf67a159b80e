/*
 * Spider counterpart of the humanoid lightweight patch, with the same idle and death motion,
 * neutralize-only stun and render gate, plus the Combat Evolution execution hooks. Every execution
 * answer goes through executionCompatible. If compatibility is disabled for the type or the patch
 * lacks a spider armature, executions are refused, and getExecutionType hands back the original
 * type unchanged.
 */
package dev.nire9734.epicfightposture.neoforge.compat;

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

/** Lightweight Epic Fight patch for spiders that supports Combat Evolution executions. */
public final class NeoForgeLightweightSpiderPatch<T extends LivingEntity>
        extends LivingEntityPatch<T>
        implements CustomExecuteEntity {

    public NeoForgeLightweightSpiderPatch(T mob) {
        super(mob);
    }

    @Override
    protected void initAnimator(Animator animator) {
        super.initAnimator(animator);
        animator.addLivingAnimation(LivingMotions.IDLE, Animations.SPIDER_IDLE);
        animator.addLivingAnimation(LivingMotions.DEATH, Animations.SPIDER_DEATH);
    }

    public void updateMotion(boolean considerInaction) {
        // Same rule as the humanoid patch: health at or below zero means DEATH, otherwise IDLE,
        // and considerInaction is unused.
        this.currentLivingMotion = this.original.getHealth() <= 0.0F
                ? LivingMotions.DEATH
                : LivingMotions.IDLE;
        this.currentCompositeMotion = this.currentLivingMotion;
    }

    @Override
    public boolean applyStun(StunType type, float time) {
        // Only NEUTRALIZE on an enabled type reaches super.applyStun; everything else returns
        // false.
        return type == StunType.NEUTRALIZE
                && NeoForgeAutoCompatibility.isEnabled(this.original.getType())
                && super.applyStun(type, time);
    }

    @Override
    public AssetAccessor<? extends StaticAnimation> getHitAnimation(
            StunType type) {
        return type == StunType.NEUTRALIZE
                && NeoForgeAutoCompatibility.isEnabled(this.original.getType())
                ? Animations.SPIDER_NEUTRALIZED
                : null;
    }

    public boolean overrideRender() {
        return NeoForgeHumanoidRenderGate.shouldOverride(this.original);
    }

    public Faction getFaction() {
        return Factions.NEUTRAL;
    }

    public boolean canBeExecuted(LivingEntityPatch<?> executorPatch) {
        // The executor patch is not consulted; eligibility depends on this spider alone.
        return executionCompatible();
    }

    public boolean canUseCustomType(
            LivingEntityPatch<?> executorPatch,
            ExecutionTypeManager.Type originalType
    ) {
        // A null original type leaves nothing to customize, so this answers false even for a
        // compatible spider.
        return originalType != null && executionCompatible();
    }

    public ExecutionTypeManager.Type getExecutionType(
            LivingEntityPatch<?> executorPatch,
            ExecutionTypeManager.Type originalType
    ) {
        // replaceVictimAnimation repeats the compatibility check and also returns originalType
        // when it is null, so a null input comes back as null.
        return executionCompatible()
                ? NeoForgeSpiderExecutionSupport.replaceVictimAnimation(this, originalType)
                : originalType;
    }

    public boolean canBeAssassinate(
            LivingEntityPatch<?> executorPatch,
            LivingEntityPatch<?> targetPatch
    ) {
        // Assassination is refused for every executor and target.
        return false;
    }

    private boolean executionCompatible() {
        // The cheap null and enabled checks run first; only then does the support class inspect
        // the loaded animation and the armature.
        return this.original != null
                && NeoForgeAutoCompatibility.isEnabled(this.original.getType())
                && NeoForgeSpiderExecutionSupport.isCompatible(this);
    }
}
