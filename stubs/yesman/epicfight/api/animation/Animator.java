/*
 * Stand-in for Epic Fight's Animator: the living motions' animations and one base layer that plays
 * an animation; ticked with its entity, a played animation that has run its length gives way to
 * the idle motion. Its pose holds each joint at the last keyframe the animation has reached.
 */
package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;

public class Animator {
    private final Map<LivingMotion, AssetAccessor<? extends StaticAnimation>> livingAnimations = new HashMap<>();
    private final AnimationPlayer basePlayer = new AnimationPlayer();

    public void addLivingAnimation(LivingMotion motion, AssetAccessor<? extends StaticAnimation> animation) {
        livingAnimations.put(motion, animation);
    }

    public AssetAccessor<? extends StaticAnimation> getLivingAnimation(LivingMotion motion) {
        return livingAnimations.get(motion);
    }

    public void playAnimation(AssetAccessor<? extends StaticAnimation> animation, float transitionTime) {
        basePlayer.play(animation);
    }

    public void tick() {
        basePlayer.tick();
        AssetAccessor<? extends StaticAnimation> current = basePlayer.getRealAnimation();
        if (current != null && !livingAnimations.containsValue(current)
                && basePlayer.getElapsedTime() >= current.get().getAnimationClip().getClipTime()) {
            basePlayer.play(livingAnimations.get(LivingMotions.IDLE));
        }
    }

    /** The base layer's pose: each joint at the last keyframe its animation has reached (no blending). */
    public Pose getPose(float partialTicks) {
        Pose pose = new Pose();
        AssetAccessor<? extends StaticAnimation> current = basePlayer.getRealAnimation();
        if (current == null) return pose;
        current.get().getAnimationClip().getJointTransforms().forEach((joint, sheet) -> {
            Keyframe reached = null;
            for (Keyframe keyframe : sheet.getKeyframes()) {
                if (keyframe.time() <= basePlayer.getElapsedTime()) reached = keyframe;
            }
            if (reached != null) pose.putJointData(joint, reached.transform());
        });
        return pose;
    }

    /** The player of the layer that plays the animation; the base layer for null. */
    public AnimationPlayer getPlayerFor(AssetAccessor<? extends StaticAnimation> animation) {
        return basePlayer;
    }
}
