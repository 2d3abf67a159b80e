/* Stand-in for Epic Fight's spider patch: spider motions and its hit and neutralize stuns. */
package yesman.epicfight.world.capabilities.entitypatch.mob;

import net.minecraft.world.entity.Mob;
import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.StunType;

public class SpiderPatch<T extends Mob> extends LivingEntityPatch<T> {
    public SpiderPatch(T mob) {
        super(mob);
    }

    @Override
    protected void initAnimator(Animator animator) {
        animator.addLivingAnimation(LivingMotions.IDLE, Animations.SPIDER_IDLE);
        animator.addLivingAnimation(LivingMotions.DEATH, Animations.SPIDER_DEATH);
    }

    @Override
    public AssetAccessor<? extends StaticAnimation> getHitAnimation(StunType stunType) {
        return switch (stunType) {
            case SHORT, LONG -> Animations.SPIDER_HIT;
            case NEUTRALIZE -> Animations.SPIDER_NEUTRALIZED;
            default -> null;
        };
    }
}
