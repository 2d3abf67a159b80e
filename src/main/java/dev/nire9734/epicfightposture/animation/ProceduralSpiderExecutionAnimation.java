/*
 * Builds a spider execution-hit animation in code. loadAnimation assembles one clip in which the
 * root, stomach, head and eight leg joints each get a transform sheet sampled at the same eight
 * keyframe times. Joint angles are given in degrees and turned into quaternions. The legs rotate
 * only on pitch and roll, and only the root moves. The clip lasts 5 seconds, and its keyframes are
 * baked before it becomes the animation's clip.
 */
package dev.nire9734.epicfightposture.animation;

import net.shelmarow.combat_evolution.gameassets.animation.ExecutionHitAnimation;

import org.joml.Quaternionf;

import yesman.epicfight.api.animation.AnimationClip;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.JointTransform;
import yesman.epicfight.api.animation.Keyframe;
import yesman.epicfight.api.animation.TransformSheet;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.Vec3f;

public final class ProceduralSpiderExecutionAnimation extends ExecutionHitAnimation {
    // Keyframe times in seconds, shared by every joint's sheet.
    private static final float[] TIMES = {0.0F, 0.55F, 0.78F, 1.05F, 2.80F, 3.16F, 3.55F, 5.00F};

    public ProceduralSpiderExecutionAnimation(float transitionTime,
                                              AnimationManager.AnimationAccessor<? extends ExecutionHitAnimation> accessor,
                                              AssetAccessor<? extends Armature> armature) {
        super(transitionTime, accessor, armature);
    }

    @Override
    public void loadAnimation() {
        AnimationClip clip = new AnimationClip();

        // The root has no rotation, only translation. It dips on y by up to 0.18 and shifts on z
        // by up to 0.08, holding its last pose from 3.55 s to the end.
        clip.addJointTransform("Root", sheet(
                pose(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F),
                pose(0.0F, 0.0F, 0.0F, 0.0F, -0.01F, 0.0F),
                pose(0.0F, 0.0F, 0.0F, 0.0F, -0.05F, 0.02F),
                pose(0.0F, 0.0F, 0.0F, 0.0F, -0.02F, 0.0F),
                pose(0.0F, 0.0F, 0.0F, 0.0F, -0.03F, 0.0F),
                pose(0.0F, 0.0F, 0.0F, 0.0F, -0.10F, 0.04F),
                pose(0.0F, 0.0F, 0.0F, 0.0F, -0.18F, 0.08F),
                pose(0.0F, 0.0F, 0.0F, 0.0F, -0.18F, 0.08F)));

        // Stomach pitch goes back to -8 at 0.55 s, then forward to 24 at 0.78 s, and bends to 58
        // degrees by 3.55 s, where it holds.
        clip.addJointTransform("Stomach", sheet(
                pose(0.0F, 0.0F, 0.0F),
                pose(-8.0F, 0.0F, 0.0F),
                pose(24.0F, 0.0F, 0.0F),
                pose(10.0F, 0.0F, 0.0F),
                pose(-6.0F, 0.0F, 0.0F),
                pose(32.0F, 0.0F, 0.0F),
                pose(58.0F, 0.0F, 0.0F),
                pose(58.0F, 0.0F, 0.0F)));

        // At every keyframe the head pitches opposite to the stomach, with a smaller angle: 8
        // against -8, and -42 against 58 at the end.
        clip.addJointTransform("Head", sheet(
                pose(0.0F, 0.0F, 0.0F),
                pose(8.0F, 0.0F, 0.0F),
                pose(-20.0F, 0.0F, 0.0F),
                pose(-7.0F, 0.0F, 0.0F),
                pose(6.0F, 0.0F, 0.0F),
                pose(-26.0F, 0.0F, 0.0F),
                pose(-42.0F, 0.0F, 0.0F),
                pose(-42.0F, 0.0F, 0.0F)));

        // Each call passes eight pitch values and then eight roll values, one for each keyframe
        // time. The left and right legs of a pair share pitch and mirror roll in sign. The third
        // and fourth pairs pitch opposite to the first two, for example 18 against -28 at 0.78 s.
        addLeg(clip, "LL1", -8.0F, 18.0F, -28.0F, -14.0F, -10.0F, -34.0F, -58.0F, -58.0F,  8.0F, -12.0F,  20.0F,  10.0F,  8.0F,  24.0F,  38.0F,  38.0F);
        addLeg(clip, "RL1", -8.0F, 18.0F, -28.0F, -14.0F, -10.0F, -34.0F, -58.0F, -58.0F, -8.0F,  12.0F, -20.0F, -10.0F, -8.0F, -24.0F, -38.0F, -38.0F);
        addLeg(clip, "LL2", -5.0F, 14.0F, -24.0F, -10.0F,  -8.0F, -28.0F, -52.0F, -52.0F, 12.0F, -10.0F,  18.0F,   8.0F,  6.0F,  20.0F,  34.0F,  34.0F);
        addLeg(clip, "RL2", -5.0F, 14.0F, -24.0F, -10.0F,  -8.0F, -28.0F, -52.0F, -52.0F,-12.0F,  10.0F, -18.0F,  -8.0F, -6.0F, -20.0F, -34.0F, -34.0F);
        addLeg(clip, "LL3",  4.0F,-10.0F,  18.0F,   8.0F,   7.0F,  24.0F,  46.0F,  46.0F, 10.0F, -10.0F,  16.0F,   7.0F,  5.0F,  18.0F,  30.0F,  30.0F);
        addLeg(clip, "RL3",  4.0F,-10.0F,  18.0F,   8.0F,   7.0F,  24.0F,  46.0F,  46.0F,-10.0F,  10.0F, -16.0F,  -7.0F, -5.0F, -18.0F, -30.0F, -30.0F);
        addLeg(clip, "LL4",  6.0F,-14.0F,  22.0F,  10.0F,   8.0F,  28.0F,  50.0F,  50.0F,  8.0F, -12.0F,  18.0F,   8.0F,  6.0F,  20.0F,  34.0F,  34.0F);
        addLeg(clip, "RL4",  6.0F,-14.0F,  22.0F,  10.0F,   8.0F,  28.0F,  50.0F,  50.0F, -8.0F,  12.0F, -18.0F,  -8.0F, -6.0F, -20.0F, -34.0F, -34.0F);

        // 5.0 equals the last entry of TIMES, so the clip ends on the final keyframe.
        clip.setClipTime(5.0F);
        clip.bakeKeyframes();
        this.animationClip = clip;
    }

    /**
     * x0 to x7 are pitch and z0 to z7 are roll, in degrees, for the keyframe times in order; yaw
     * stays 0.
     */
    private static void addLeg(AnimationClip clip, String prefix, float x0, float x1, float x2, float x3, float x4, float x5,
                               float x6, float x7, float z0, float z1, float z2, float z3, float z4, float z5, float z6, float z7) {
        clip.addJointTransform(prefix, sheet(
                pose(x0, 0.0F, z0),
                pose(x1, 0.0F, z1),
                pose(x2, 0.0F, z2),
                pose(x3, 0.0F, z3),
                pose(x4, 0.0F, z4),
                pose(x5, 0.0F, z5),
                pose(x6, 0.0F, z6),
                pose(x7, 0.0F, z7)));
    }

    /**
     * Pairs each pose with the time at the same index in TIMES, so callers must pass exactly eight
     * poses in keyframe order. Any other count throws IllegalArgumentException while the animation
     * loads.
     */
    private static TransformSheet sheet(JointTransform... poses) {
        if (poses.length != TIMES.length) {
            throw new IllegalArgumentException("Spider execution keyframe count mismatch");
        }

        Keyframe[] frames = new Keyframe[TIMES.length];
        for (int i = 0; i < TIMES.length; i++) {
            frames[i] = new Keyframe(TIMES[i], poses[i]);
        }

        return new TransformSheet(frames);
    }

    /**
     * A rotation-only pose with zero translation.
     */
    private static JointTransform pose(float pitch, float yaw, float roll) {
        return pose(pitch, yaw, roll, 0.0F, 0.0F, 0.0F);
    }

    private static JointTransform pose(float pitch, float yaw, float roll, float x, float y, float z) {
        // This is pi/180, which converts degrees to radians.
        float degreesToRadians = 0.017453292F;
        // Builds the quaternion from Euler angles applied in X, Y, Z order, that is pitch, yaw,
        // roll.
        Quaternionf rotation = new Quaternionf().rotationXYZ(pitch * degreesToRadians, yaw * degreesToRadians,
                roll * degreesToRadians);
        return JointTransform.translationRotation(new Vec3f(x, y, z), rotation);
    }
}
