/*
 * Pairs a position with a rotation and converts a transform between its parent-relative and
 * model-space forms; neither field may be null.
 */
package dev.nire9734.epicfightposture.compat.humanoid.skeleton;

import java.util.Objects;

public record RigidTransform(SkeletonVec3 position, SkeletonQuat rotation) {
    public static final RigidTransform IDENTITY =
            new RigidTransform(SkeletonVec3.ZERO, SkeletonQuat.IDENTITY);

    public RigidTransform {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(rotation, "rotation");
    }

    public static RigidTransform compose(RigidTransform parentModel, RigidTransform local) {
        // The parent's rotation is applied to the local offset before the parent position is
        // added, so a child offset turns with its parent.
        SkeletonVec3 position = parentModel.position.add(parentModel.rotation.rotate(local.position));
        SkeletonQuat rotation = parentModel.rotation.multiply(local.rotation);
        return new RigidTransform(position, rotation);
    }

    /**
     * Runs the steps of compose backwards: subtracts the parent position, rotates by the parent's
     * inverse, then left-multiplies the rotation by that same inverse.
     */
    public RigidTransform relativeTo(RigidTransform parentModel) {
        SkeletonQuat inverseParent = parentModel.rotation.inverse();
        SkeletonVec3 localPosition = inverseParent.rotate(position.subtract(parentModel.position));
        SkeletonQuat localRotation = inverseParent.multiply(rotation);
        return new RigidTransform(localPosition, localRotation);
    }
}
