/* Stand-in for Combat Evolution's ExecutionHitAnimation: the animation the executed target plays. */
package net.shelmarow.combat_evolution.gameassets.animation;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;

public class ExecutionHitAnimation extends StaticAnimation {
    public ExecutionHitAnimation(float transitionTime, AnimationManager.AnimationAccessor<? extends ExecutionHitAnimation> accessor,
                                 AssetAccessor<? extends Armature> armature) {
        super(transitionTime, accessor, armature);
    }
}
