/* Stand-in for Epic Fight's AnimationPlayer: the animation a layer is playing. */
package yesman.epicfight.api.animation;

import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;

public class AnimationPlayer {
    private AssetAccessor<? extends StaticAnimation> animation;
    private float elapsedTime;

    public AssetAccessor<? extends StaticAnimation> getRealAnimation() { return animation; }
    public float getElapsedTime() { return elapsedTime; }

    /**
     * Each tick adds a fixed 0.05 seconds; Epic Fight scales this step by the play speed.
     */
    void tick() { elapsedTime += 0.05F; }

    void play(AssetAccessor<? extends StaticAnimation> next) {
        animation = next;
        elapsedTime = 0.0F;
    }
}
