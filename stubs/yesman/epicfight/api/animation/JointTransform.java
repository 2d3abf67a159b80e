/* Stand-in for Epic Fight's JointTransform: a translation and a rotation. */
package yesman.epicfight.api.animation;

import org.joml.Quaternionf;

import yesman.epicfight.api.utils.math.Vec3f;

public record JointTransform(Vec3f translation, Quaternionf rotation) {
    public static JointTransform translationRotation(Vec3f translation, Quaternionf rotation) {
        return new JointTransform(translation, rotation);
    }
}
