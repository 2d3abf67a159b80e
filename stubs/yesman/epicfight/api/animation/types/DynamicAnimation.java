/* Stand-in for Epic Fight's DynamicAnimation: a playable animation with its clip. */
package yesman.epicfight.api.animation.types;

import yesman.epicfight.api.animation.AnimationClip;

public abstract class DynamicAnimation {
    protected AnimationClip animationClip;

    public AnimationClip getAnimationClip() { return animationClip; }
}
