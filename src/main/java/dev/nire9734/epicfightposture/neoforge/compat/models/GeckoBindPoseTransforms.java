/*
 * Supplies the bind-pose operations used elsewhere in the document. It hands GeckoBindPoseCore a
 * platform adapter whose hooks forward to GeckoLib's bone snapshot and RenderUtil matrix helpers,
 * then keeps the resulting operations object in one static field that the armor and attachment
 * bridges reuse. resetToInitial is a thin entry point onto that same object.
 */
package dev.nire9734.epicfightposture.neoforge.compat.models;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.client.GeckoBindPoseCore;
import dev.nire9734.epicfightposture.compat.humanoid.client.GeckoBindPoseOperations;

import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.util.RenderUtil;

final class GeckoBindPoseTransforms {
    /**
     * Built once when the class initializes, so every caller shares this one core and its
     * platform.
     */
    static final GeckoBindPoseOperations OPERATIONS = new GeckoBindPoseCore(new GeckoBindPoseCore.Platform() {
        @Override
        public GeckoBindPoseCore.InitialSnapshot initialSnapshot(GeoBone bone) {
            // Copies the nine offset, rotation and scale components into the core's own snapshot
            // type. A bone with no initial snapshot yields null, and the core receives that null.
            BoneSnapshot snapshot = bone.getInitialSnapshot();
            return snapshot == null ? null : new GeckoBindPoseCore.InitialSnapshot(
                    snapshot.getOffsetX(), snapshot.getOffsetY(), snapshot.getOffsetZ(),
                    snapshot.getRotX(), snapshot.getRotY(), snapshot.getRotZ(),
                    snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ());
        }

        @Override
        public void prepareBone(PoseStack stack, GeoBone bone) {
            RenderUtil.prepMatrixForBone(stack, bone);
        }

        // Translating to the pivot, rotating and translating away are three separate hooks, so the
        // caller decides the order they are applied to the stack.
        @Override
        public void translateCubeToPivot(PoseStack stack, GeoCube cube) {
            RenderUtil.translateToPivotPoint(stack, cube);
        }

        @Override
        public void rotateCube(PoseStack stack, GeoCube cube) {
            RenderUtil.rotateMatrixAroundCube(stack, cube);
        }

        @Override
        public void translateCubeAwayFromPivot(PoseStack stack, GeoCube cube) {
            RenderUtil.translateAwayFromPivotPoint(stack, cube);
        }
    }).operations();

    /**
     * Delegates to the shared operations. The armor bridge calls it on a baked model before
     * reapplying base-model transforms, so values left from earlier use don't stack.
     */
    static void resetToInitial(BakedGeoModel model) {
        OPERATIONS.resetToInitial(model);
    }

    private GeckoBindPoseTransforms() {}
}
