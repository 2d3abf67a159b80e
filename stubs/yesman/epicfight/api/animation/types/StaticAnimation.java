/* Stand-in for Epic Fight's StaticAnimation: loads its clip once, of a set length; an animation whose clip failed to load is invalid. */
package yesman.epicfight.api.animation.types;

import yesman.epicfight.api.animation.AnimationClip;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;

public class StaticAnimation extends DynamicAnimation {
    private final float clipTime;

    public StaticAnimation(float transitionTime, AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor,
                           AssetAccessor<? extends Armature> armature) {
        this(transitionTime, 0.0F, accessor, armature);
    }

    public StaticAnimation(float transitionTime, float clipTime, AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor,
                           AssetAccessor<? extends Armature> armature) {
        this.clipTime = clipTime;
    }

    /** Epic Fight reads the clip from the animation's file; the stand-in's built-in animations have an empty clip of their length. */
    public void loadAnimation() {
        AnimationClip clip = new AnimationClip();
        clip.setClipTime(clipTime);
        clip.bakeKeyframes();
        this.animationClip = clip;
    }

    public boolean isInvalid() { return animationClip == null; }
}
