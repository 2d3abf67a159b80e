/*
 * Builds a humanoid armature with the canonical armature's joint names, ids and hierarchy but with
 * joint positions taken from a skeleton descriptor. create runs three passes in a fixed order,
 * since each reads a name-keyed map filled by the one before. First it accumulates canonical model
 * matrices. Then it makes one target model matrix per joint that keeps the canonical rotation part
 * but takes a descriptor position. Last it turns those back into parent-relative local matrices
 * for a fresh Joint tree.
 */
package dev.nire9734.epicfightposture.compat.humanoid.runtime.epicfight;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidJoint;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.model.armature.HumanoidArmature;

public final class HumanoidArmatureFactory {
    private static final float EPSILON = 1.0e-8F;

    public static HumanoidArmature create(String name, HumanoidSkeletonDescriptor descriptor, HumanoidArmature canonical) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(canonical, "canonical");

        Map<String, OpenMatrix4f> canonicalModel = new HashMap<>();
        collectModelTransforms(canonical.rootJoint, new OpenMatrix4f(), canonicalModel);

        Map<String, OpenMatrix4f> targetModel = new HashMap<>();
        populateTargetModelTransforms(canonical.rootJoint, descriptor, canonicalModel, targetModel);

        Map<String, Joint> targetJoints = new LinkedHashMap<>();
        // The joint map is filled in depth-first pre-order and keyed by name, so a duplicate name
        // would replace the earlier entry. The canonical joint count is reused because the
        // hierarchy is copied one for one.
        Joint targetRoot = copyHierarchy(canonical.rootJoint, null, targetModel, targetJoints);
        HumanoidArmature result = new HumanoidArmature(name, canonical.getJointNumber(), targetRoot, targetJoints);
        result.bakeOriginMatrices();
        return result;
    }

    public static AssetAccessor<HumanoidArmature> accessor(ResourceLocation id, HumanoidArmature prototype) {
        return new RuntimeArmatureAccessor(id, prototype);
    }

    /**
     * Each joint's model transform is its parent's model transform times its own local transform,
     * computed recursively from the root.
     */
    private static void collectModelTransforms(Joint joint, OpenMatrix4f parentModel, Map<String, OpenMatrix4f> output) {
        OpenMatrix4f model = OpenMatrix4f.mul(parentModel, joint.getLocalTransform(), null);
        output.put(joint.getName(), model);
        for (Joint child : joint.getSubJoints()) collectModelTransforms(child, model, output);
    }

    /**
     * Copies the canonical matrix so rotation and scale stay unchanged and only the translation
     * entries m30 to m32 take the target position.
     */
    private static void populateTargetModelTransforms(
            Joint joint,
            HumanoidSkeletonDescriptor descriptor,
            Map<String, OpenMatrix4f> canonicalModel,
            Map<String, OpenMatrix4f> output
    ) {
        OpenMatrix4f canonical = required(canonicalModel, joint.getName());
        SkeletonVec3 targetPosition = targetPosition(joint.getName(), descriptor, canonicalModel);
        OpenMatrix4f target = new OpenMatrix4f(canonical);
        target.m30 = targetPosition.x();
        target.m31 = targetPosition.y();
        target.m32 = targetPosition.z();
        output.put(joint.getName(), target);
        for (Joint child : joint.getSubJoints()) populateTargetModelTransforms(child, descriptor, canonicalModel, output);
    }

    /**
     * Local transform = inverse(parent target model) × target model, so children absorb their
     * parent's move. With an identity parent rotation, a child placed 3 units above its parent
     * gets a 3-unit local translation wherever the parent went. The root keeps its model matrix as
     * its local one.
     */
    private static Joint copyHierarchy(
            Joint source,
            OpenMatrix4f parentTargetModel,
            Map<String, OpenMatrix4f> targetModel,
            Map<String, Joint> output
    ) {
        OpenMatrix4f model = required(targetModel, source.getName());
        OpenMatrix4f local;
        if (parentTargetModel == null) {
            local = new OpenMatrix4f(model);
        } else {
            OpenMatrix4f inverseParent = OpenMatrix4f.invert(parentTargetModel, null);
            if (inverseParent == null) throw new IllegalStateException("Non-invertible target parent transform for " + source.getName());
            local = OpenMatrix4f.mul(inverseParent, model, null);
        }

        Joint target = new Joint(source.getName(), source.getId(), local);
        output.put(target.getName(), target);
        for (Joint child : source.getSubJoints()) target.addSubJoints(copyHierarchy(child, model, targetModel, output));
        return target;
    }

    /**
     * Both Hand_R and Elbow_R take the elbow position, Leg and Knee joints the knee, and Tool
     * joints the wrist. Any name not listed keeps its canonical model position.
     */
    private static SkeletonVec3 targetPosition(String jointName, HumanoidSkeletonDescriptor descriptor, Map<String, OpenMatrix4f> canonicalModel) {
        return switch (jointName) {
            case "Root" -> position(descriptor, HumanoidJoint.ROOT);
            case "Torso" -> position(descriptor, HumanoidJoint.SPINE);
            case "Chest" -> position(descriptor, HumanoidJoint.CHEST);
            case "Head" -> position(descriptor, HumanoidJoint.HEAD);
            case "Arm_R" -> position(descriptor, HumanoidJoint.SHOULDER_RIGHT);
            case "Hand_R", "Elbow_R" -> position(descriptor, HumanoidJoint.ELBOW_RIGHT);
            case "Tool_R" -> position(descriptor, HumanoidJoint.WRIST_RIGHT);
            case "Shoulder_R" -> shoulderHelper(descriptor, canonicalModel, jointName, "Arm_R", HumanoidJoint.SHOULDER_RIGHT);
            case "Arm_L" -> position(descriptor, HumanoidJoint.SHOULDER_LEFT);
            case "Hand_L", "Elbow_L" -> position(descriptor, HumanoidJoint.ELBOW_LEFT);
            case "Tool_L" -> position(descriptor, HumanoidJoint.WRIST_LEFT);
            case "Shoulder_L" -> shoulderHelper(descriptor, canonicalModel, jointName, "Arm_L", HumanoidJoint.SHOULDER_LEFT);
            case "Thigh_R" -> position(descriptor, HumanoidJoint.HIP_RIGHT);
            case "Leg_R", "Knee_R" -> position(descriptor, HumanoidJoint.KNEE_RIGHT);
            case "Thigh_L" -> position(descriptor, HumanoidJoint.HIP_LEFT);
            case "Leg_L", "Knee_L" -> position(descriptor, HumanoidJoint.KNEE_LEFT);
            default -> fromMatrix(required(canonicalModel, jointName));
        };
    }

    // Keeps the helper at the same relative fraction along the chest-to-arm segment as in the canonical armature.
    private static SkeletonVec3 shoulderHelper(
            HumanoidSkeletonDescriptor descriptor,
            Map<String, OpenMatrix4f> canonicalModel,
            String helperName,
            String armName,
            HumanoidJoint semanticShoulder
    ) {
        SkeletonVec3 canonicalChest = fromMatrix(required(canonicalModel, "Chest"));
        SkeletonVec3 canonicalHelper = fromMatrix(required(canonicalModel, helperName));
        SkeletonVec3 canonicalArm = fromMatrix(required(canonicalModel, armName));
        SkeletonVec3 canonicalSegment = canonicalArm.subtract(canonicalChest);
        SkeletonVec3 helperOffset = canonicalHelper.subtract(canonicalChest);
        float denominator = canonicalSegment.lengthSquared();
        // Projects the helper onto the canonical segment as dot(offset, segment) / |segment|².
        // Chest (0,20,0), arm (5,20,0) and helper (2,21,0) give 10 / 25 = 0.4, and the sideways
        // part of the offset is dropped. A near-zero segment falls back to 0.5.
        float fraction = denominator <= EPSILON ? 0.5F : dot(helperOffset, canonicalSegment) / denominator;
        // Clamping keeps a helper that canonically lies past the arm or behind the chest on the
        // target chest-to-shoulder segment.
        fraction = Math.max(0.0F, Math.min(1.0F, fraction));

        SkeletonVec3 targetChest = position(descriptor, HumanoidJoint.CHEST);
        SkeletonVec3 targetShoulder = position(descriptor, semanticShoulder);
        // Arm_L and Arm_R map to the semantic shoulders, so this segment matches the canonical
        // chest-to-arm one. Fraction 0.4 between chest (0,22,0) and shoulder (6,22,0) gives
        // (2.4,22,0).
        return SkeletonVec3.lerp(targetChest, targetShoulder, fraction);
    }

    private static float dot(SkeletonVec3 first, SkeletonVec3 second) {
        return first.x() * second.x() + first.y() * second.y() + first.z() * second.z();
    }

    private static SkeletonVec3 position(HumanoidSkeletonDescriptor descriptor, HumanoidJoint joint) {
        return descriptor.bindModelPosition(joint);
    }

    private static SkeletonVec3 fromMatrix(OpenMatrix4f matrix) {
        return new SkeletonVec3(matrix.m30, matrix.m31, matrix.m32);
    }

    /**
     * Every joint lookup passes through here, so a canonical armature lacking an expected name,
     * such as Chest or Arm_R for the shoulder helpers, fails with IllegalArgumentException.
     */
    private static OpenMatrix4f required(Map<String, OpenMatrix4f> transforms, String name) {
        OpenMatrix4f matrix = transforms.get(name);
        if (matrix == null) throw new IllegalArgumentException("Canonical humanoid armature is missing joint " + name);
        return matrix;
    }

    /**
     * Returns the same prototype instance from every get() call and reports that it is not in a
     * registry.
     */
    private record RuntimeArmatureAccessor(ResourceLocation registryName, HumanoidArmature prototype) implements AssetAccessor<HumanoidArmature> {
        private RuntimeArmatureAccessor {
            Objects.requireNonNull(registryName, "registryName");
            Objects.requireNonNull(prototype, "prototype");
        }

        @Override public HumanoidArmature get() { return prototype; }
        public boolean inRegistry() { return false; }
    }

    private HumanoidArmatureFactory() {}
}
