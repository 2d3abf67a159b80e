/*
 * The loader-neutral part of replaying GeckoLib bone layers over an Epic Fight body: bones are
 * reset to their initial snapshots, each bone's layers are replayed at its deformation joint's
 * skinning matrix times the bone's Gecko bind matrix, and afterwards every bone that a new joint
 * drives is posed from the Epic Fight pose, so that later post-render readers find it in place.
 * The GeckoLib calls of one build come in through a BoneAdapter.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiConsumer;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public final class GeckoAttachmentCore {

    /** The GeckoLib calls of one loader. */
    public interface BoneAdapter {
        /** Returns the bone to its initial snapshot; a bone without one is left unchanged. */
        void resetBone(GeoBone bone);

        /** GeckoLib's own matrix preparation for the bone. */
        void prepareMatrix(PoseStack stack, GeoBone bone);

        void multiplyPose(PoseStack stack, Matrix4f matrix);

        /** Poses the bone from the joint's transform in the Epic Fight pose. */
        void applyJointAnimation(GeoBone bone, Armature armature, Pose pose, int jointId);
    }

    public static void resetTree(GeoBone bone, BoneAdapter adapter) {
        if (bone == null) {
            return;
        }

        adapter.resetBone(bone);

        for (GeoBone child : bone.getChildBones()) {
            resetTree(child, adapter);
        }
    }

    public static void replayBoneLayers(
            GeoBone bone,
            GeckoResolvedHumanoidRig semanticRig,
            Armature armature,
            OpenMatrix4f[] poseMatrices,
            PoseStack poseStack,
            PoseStack bindStack,
            BoneAdapter adapter,
            BiConsumer<GeoBone, PoseStack> renderForBone
    ) {
        if (bone == null) {
            return;
        }

        int jointId = semanticRig.deformationJointId(bone);

        // bindStack builds the Gecko bind transform down the hierarchy; the matching pop at the
        // end of this method keeps children nested under their parent.
        bindStack.pushPose();
        adapter.prepareMatrix(bindStack, bone);
        Matrix4f geoBind = new Matrix4f(bindStack.last().pose());

        // Falls back to the plain Gecko bind matrix when the bone has no valid joint, the joint id
        // is out of range, or the joint is missing.
        Matrix4f attachment = geoBind;
        if (jointId >= 0 && jointId < poseMatrices.length && poseMatrices[jointId] != null) {
            Joint joint = armature.searchJointById(jointId);
            if (joint != null) {
                OpenMatrix4f skin = new OpenMatrix4f(poseMatrices[jointId]);
                // Multiplying the pose matrix by the joint's to-origin matrix gives the skinning
                // delta; applying it after geoBind moves the bind-space bone into its posed place.
                skin.mulBack(joint.getToOrigin());

                Matrix4f skinMatrix = OpenMatrix4f.exportToMojangMatrix(skin);
                attachment = new Matrix4f(skinMatrix).mul(geoBind);
            }
        }

        poseStack.pushPose();
        adapter.multiplyPose(poseStack, attachment);

        renderForBone.accept(bone, poseStack);

        poseStack.popPose();

        // Children of a bone that hides them get no layer replay.
        if (!bone.isHidingChildren()) {
            for (GeoBone child : bone.getChildBones()) {
                replayBoneLayers(
                        child,
                        semanticRig,
                        armature,
                        poseMatrices,
                        poseStack,
                        bindStack,
                        adapter,
                        renderForBone
                );
            }
        }

        bindStack.popPose();
    }

    public static void syncPostRenderAnchors(
            GeoBone bone,
            int inheritedJoint,
            GeckoResolvedHumanoidRig semanticRig,
            Armature armature,
            Pose efPose,
            BoneAdapter adapter
    ) {
        if (bone == null) {
            return;
        }

        int jointId = semanticRig.deformationJointId(bone);
        // A child deformed by the same joint as its parent is skipped; the parent's animation
        // already moves it through the hierarchy.
        if (inheritedJoint < 0 || jointId != inheritedJoint) {
            adapter.applyJointAnimation(bone, armature, efPose, jointId);
        }

        if (!bone.isHidingChildren()) {
            for (GeoBone child : bone.getChildBones()) {
                syncPostRenderAnchors(child, jointId, semanticRig, armature, efPose, adapter);
            }
        }
    }

    private GeckoAttachmentCore() {
    }
}
