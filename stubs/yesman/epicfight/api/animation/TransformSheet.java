/* Stand-in for Epic Fight's TransformSheet: one joint's keyframes in time order. */
package yesman.epicfight.api.animation;

public class TransformSheet {
    private final Keyframe[] keyframes;

    public TransformSheet(Keyframe[] keyframes) {
        this.keyframes = keyframes.clone();
    }

    public Keyframe[] getKeyframes() { return keyframes.clone(); }
}
