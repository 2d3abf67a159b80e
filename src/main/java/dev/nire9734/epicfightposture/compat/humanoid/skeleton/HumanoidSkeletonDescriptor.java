/*
 * Builds an immutable, validated description of one humanoid rig. The constructor copies the
 * caller's joint map, checks that every required joint is present and matches its key, freezes the
 * copy and derives BodyMetrics from it once. The accessors then return the stored key, joints,
 * bounds, quality and metrics without recomputing them, and joint() gives a strict per-joint
 * lookup.
 */
package dev.nire9734.epicfightposture.compat.humanoid.skeleton;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public final class HumanoidSkeletonDescriptor {
    private final SkeletonKey key;
    private final Map<HumanoidJoint, JointDescriptor> joints;
    private final BodyMetrics metrics;
    private final BodyBounds bounds;
    private final RigQuality quality;

    public HumanoidSkeletonDescriptor(
            SkeletonKey key,
            Map<HumanoidJoint, JointDescriptor> joints,
            BodyBounds bounds,
            RigQuality quality
    ) {
        this.key = Objects.requireNonNull(key, "key");
        Objects.requireNonNull(joints, "joints");
        this.bounds = Objects.requireNonNull(bounds, "bounds");
        this.quality = Objects.requireNonNull(quality, "quality");

        // Copying into an EnumMap detaches the result from later changes to the caller's map. A
        // null key in that map makes putAll throw NullPointerException.
        EnumMap<HumanoidJoint, JointDescriptor> copy = new EnumMap<>(HumanoidJoint.class);
        copy.putAll(joints);
        for (HumanoidJoint required : HumanoidTopology.REQUIRED) {
            JointDescriptor descriptor = copy.get(required);
            if (descriptor == null) {
                throw new IllegalArgumentException(
                        "Completed humanoid descriptor is missing " + required
                );
            }
            // Each descriptor must name the same joint as its key, so a SHOULDER_LEFT entry cannot
            // carry an ELBOW_LEFT descriptor.
            if (descriptor.joint() != required) {
                throw new IllegalArgumentException(
                        "Joint map key does not match descriptor semantic joint: " + required
                );
            }
        }
        // Map.copyOf yields an unmodifiable map whose iteration order is unspecified. Walk
        // HumanoidTopology.ORDER when parent-before-child order matters.
        this.joints = Map.copyOf(copy);
        this.metrics = BodyMetrics.derive(this.joints, this.bounds);
    }

    public SkeletonKey key() {
        return key;
    }

    public Map<HumanoidJoint, JointDescriptor> joints() {
        return joints;
    }

    public JointDescriptor joint(HumanoidJoint joint) {
        JointDescriptor descriptor = joints.get(joint);
        if (descriptor == null) {
            throw new IllegalArgumentException("Unknown semantic joint " + joint);
        }
        return descriptor;
    }

    public SkeletonVec3 bindModelPosition(HumanoidJoint joint) {
        return joint(joint).bindModelPosition();
    }

    public BodyMetrics metrics() {
        return metrics;
    }

    public BodyBounds bounds() {
        return bounds;
    }

    public RigQuality quality() {
        return quality;
    }
}
