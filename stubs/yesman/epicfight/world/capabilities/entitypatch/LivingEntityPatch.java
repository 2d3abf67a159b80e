/*
 * Stand-in for Epic Fight's LivingEntityPatch: the armature registered for the entity's type, an
 * animator set up when the patch is constructed, the current motions, and stuns that play the
 * patch's hit animation for the stun type.
 */
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.LivingMotion;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.world.damagesource.StunType;

public abstract class LivingEntityPatch<T extends LivingEntity> extends EntityPatch<T> {
    protected LivingMotion currentLivingMotion = LivingMotions.IDLE;
    protected LivingMotion currentCompositeMotion = LivingMotions.IDLE;
    private Animator animator;
    private Armature armature;

    protected LivingEntityPatch(T original) {
        super(original);
    }

    @Override
    public void onConstructed(T entity) {
        super.onConstructed(entity);
        armature = Armatures.getArmature(entity.getType()).get();
        animator = new Animator();
        initAnimator(animator);
    }

    protected void initAnimator(Animator animator) {
    }

    public void updateMotion(boolean considerInaction) {
    }

    public Animator getAnimator() { return animator; }
    public Armature getArmature() { return armature; }
    public LivingMotion getCurrentLivingMotion() { return currentLivingMotion; }

    public AssetAccessor<? extends StaticAnimation> getHitAnimation(StunType stunType) { return null; }

    /** Plays the hit animation of the stun type; false where the patch has none. */
    public boolean applyStun(StunType stunType, float stunTime) {
        AssetAccessor<? extends StaticAnimation> animation = getHitAnimation(stunType);
        if (animator == null || animation == null || animation.isEmpty()) return false;
        animator.playAnimation(animation, 0.0F);
        return true;
    }

    public Faction getFaction() { return Factions.NEUTRAL; }
}
