/*
 * Minimal Epic Fight patch for humanoid mobs. It animates only idle and death, and it accepts only
 * neutralize stuns while compatibility is enabled for the mob's type. Render overrides are left to
 * NeoForgeHumanoidRenderGate.
 */
package dev.nire9734.epicfightposture.neoforge.compat;

import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.entitypatch.Faction;
import yesman.epicfight.world.capabilities.entitypatch.Factions;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.StunType;

public final class NeoForgeLightweightHumanoidPatch<T extends LivingEntity>
        extends LivingEntityPatch<T> {

    public NeoForgeLightweightHumanoidPatch(T entity) {
        super(entity);
    }

    @Override
    protected void initAnimator(Animator animator) {
        super.initAnimator(animator);
        animator.addLivingAnimation(LivingMotions.IDLE, Animations.BIPED_IDLE);
        animator.addLivingAnimation(LivingMotions.DEATH, Animations.BIPED_DEATH);
    }

    /** Idle while alive, death once health reaches zero. */
    public void updateMotion(boolean considerInaction) {
        // considerInaction is ignored. Any health at or below zero, including negative values,
        // picks DEATH, and the composite motion always equals the living motion.
        this.currentLivingMotion = this.original.getHealth() <= 0.0F
                ? LivingMotions.DEATH
                : LivingMotions.IDLE;
        this.currentCompositeMotion = this.currentLivingMotion;
    }

    @Override
    public boolean applyStun(StunType stunType, float time) {
        // Any other stun type, or a disabled type, returns false before super.applyStun runs, so
        // the stun is not applied at all.
        return stunType == StunType.NEUTRALIZE
                && NeoForgeAutoCompatibility.isEnabled(this.original.getType())
                && super.applyStun(stunType, time);
    }

    @Override
    public AssetAccessor<? extends StaticAnimation> getHitAnimation(StunType stunType) {
        // Returns null in every case that applyStun rejects, which keeps the two methods in
        // agreement.
        return stunType == StunType.NEUTRALIZE
                && NeoForgeAutoCompatibility.isEnabled(this.original.getType())
                ? Animations.BIPED_COMMON_NEUTRALIZED : null;
    }

    public boolean overrideRender() {
        return NeoForgeHumanoidRenderGate.shouldOverride(this.original);
    }

    public Faction getFaction() {
        // Every mob with this patch reports the neutral faction, whatever its type.
        return Factions.NEUTRAL;
    }
}
