/*
 * Holds fixed body proportions of a humanoid rig, measured once from joint bind positions in model
 * space plus a bounds height. derive looks up the bind positions of named joints through position,
 * turns pairs of them into straight-line distances, and passes every value to the canonical
 * constructor. That constructor rejects non-finite values and negative lengths.
 */
package dev.nire9734.epicfightposture.compat.humanoid.skeleton;

import java.util.Map;

public record BodyMetrics(
        float totalHeight,
        float shoulderWidth,
        float hipWidth,
        float torsoLength,
        float upperArmLeft,
        float lowerArmLeft,
        float upperArmRight,
        float lowerArmRight,
        float upperLegLeft,
        float lowerLegLeft,
        float upperLegRight,
        float lowerLegRight,
        float pelvisY,
        float chestY,
        float headY
) {
    public BodyMetrics {
        // The twelve lengths must be finite and at least zero. The three Y anchors checked below
        // only have to be finite, so a joint below the model origin gives a negative anchor.
        for (float value : new float[]{
                totalHeight, shoulderWidth, hipWidth, torsoLength,
                upperArmLeft, lowerArmLeft, upperArmRight, lowerArmRight,
                upperLegLeft, lowerLegLeft, upperLegRight, lowerLegRight
        }) {
            if (!Float.isFinite(value) || value < 0.0F) {
                throw new IllegalArgumentException("Body lengths must be finite and non-negative");
            }
        }
        if (!Float.isFinite(pelvisY) || !Float.isFinite(chestY) || !Float.isFinite(headY)) {
            throw new IllegalArgumentException("Body anchor heights must be finite");
        }
    }

    /**
     * totalHeight comes straight from bounds.height() and still has to pass the constructor
     * checks. Widths and segment lengths are Euclidean distances: shoulders at (-0.2, 1.4, 0) and
     * (0.2, 1.4, 0) give a shoulderWidth of 0.4. pelvisY, chestY and headY are the Y components of
     * ROOT, CHEST and HEAD. Any missing joint throws IllegalArgumentException before construction.
     */
    public static BodyMetrics derive(Map<HumanoidJoint, JointDescriptor> joints, BodyBounds bounds) {
        return new BodyMetrics(
                bounds.height(),
                distance(joints, HumanoidJoint.SHOULDER_LEFT, HumanoidJoint.SHOULDER_RIGHT),
                distance(joints, HumanoidJoint.HIP_LEFT, HumanoidJoint.HIP_RIGHT),
                distance(joints, HumanoidJoint.ROOT, HumanoidJoint.CHEST),
                distance(joints, HumanoidJoint.SHOULDER_LEFT, HumanoidJoint.ELBOW_LEFT),
                distance(joints, HumanoidJoint.ELBOW_LEFT, HumanoidJoint.WRIST_LEFT),
                distance(joints, HumanoidJoint.SHOULDER_RIGHT, HumanoidJoint.ELBOW_RIGHT),
                distance(joints, HumanoidJoint.ELBOW_RIGHT, HumanoidJoint.WRIST_RIGHT),
                distance(joints, HumanoidJoint.HIP_LEFT, HumanoidJoint.KNEE_LEFT),
                distance(joints, HumanoidJoint.KNEE_LEFT, HumanoidJoint.ANKLE_LEFT),
                distance(joints, HumanoidJoint.HIP_RIGHT, HumanoidJoint.KNEE_RIGHT),
                distance(joints, HumanoidJoint.KNEE_RIGHT, HumanoidJoint.ANKLE_RIGHT),
                position(joints, HumanoidJoint.ROOT).y(),
                position(joints, HumanoidJoint.CHEST).y(),
                position(joints, HumanoidJoint.HEAD).y()
        );
    }

    private static float distance(Map<HumanoidJoint, JointDescriptor> joints,
                                  HumanoidJoint first, HumanoidJoint second) {
        // The result is never negative. If the squared length overflows to infinity, the infinite
        // distance is then rejected by the constructor.
        return position(joints, first).distanceTo(position(joints, second));
    }

    private static SkeletonVec3 position(Map<HumanoidJoint, JointDescriptor> joints, HumanoidJoint joint) {
        JointDescriptor descriptor = joints.get(joint);
        if (descriptor == null) {
            throw new IllegalArgumentException("Missing semantic joint " + joint);
        }
        return descriptor.bindModelPosition();
    }
}
