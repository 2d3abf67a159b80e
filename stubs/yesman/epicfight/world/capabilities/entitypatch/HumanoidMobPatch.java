/* Stand-in for Epic Fight's humanoid mob patch (zombies and the like): biped motions and the biped short, long and neutralize stuns. */
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.Mob;
import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.damagesource.StunType;

public class HumanoidMobPatch<T extends Mob> extends LivingEntityPatch<T> {
    public HumanoidMobPatch(T mob) {
        super(mob);
    }

    @Override
    protected void initAnimator(Animator animator) {
        animator.addLivingAnimation(LivingMotions.IDLE, Animations.BIPED_IDLE);
        animator.addLivingAnimation(LivingMotions.DEATH, Animations.BIPED_DEATH);
    }

    @Override
    public AssetAccessor<? extends StaticAnimation> getHitAnimation(StunType stunType) {
        return bipedHitAnimation(stunType);
    }

    /** The biped's animation for each stun, which humanoid mobs and players share. */
    public static AssetAccessor<? extends StaticAnimation> bipedHitAnimation(StunType stunType) {
        return switch (stunType) {
            case SHORT -> Animations.BIPED_HIT_SHORT;
            case LONG -> Animations.BIPED_HIT_LONG;
            case NEUTRALIZE -> Animations.BIPED_COMMON_NEUTRALIZED;
            default -> null;
        };
    }
}
