/*
 * The bind-pose operations that the Gecko rig adapters, the armour baker and the NeoForge bridges
 * share: resetting a model to its initial snapshots, pushing a bone's or a cube's bind transform
 * onto a PoseStack (the caller pops), and reading positions, normals, pivots and rotations out of
 * the pushed matrix. GeckoBindPoseCore implements them over one GeckoLib build.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonQuat;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

public interface GeckoBindPoseOperations {
    void resetToInitial(BakedGeoModel model);

    /** Pushes a stack entry holding the bone's bind transform; the caller pops it. */
    void pushBone(PoseStack stack, GeoBone bone);

    /** Pushes a stack entry holding the cube's rotation about its pivot; the caller pops it. */
    void pushCube(PoseStack stack, GeoCube cube);

    /** The bone's pivot in the space of a stack that pushBone prepared. */
    SkeletonVec3 bonePivot(PoseStack preparedBoneStack, GeoBone bone);

    /** The rotation of a stack that pushBone prepared, as a unit quaternion (SkeletonQuat normalises it). */
    SkeletonQuat boneRotation(PoseStack preparedBoneStack);

    SkeletonVec3 transformPosition(PoseStack stack, Vector3f position);

    /** The normal through the stack's normal matrix, normalised unless it is near zero. */
    Vector3f transformNormal(PoseStack stack, Vector3f normal);
}
