/*
 * Stand-in for GeckoLib's RenderUtil: the PoseStack steps that place a bone or a cube. Offsets and
 * pivots are in sixteenths of a block, X mirrored for offsets; rotations apply Z, then Y, then X
 * about the pivot.
 */
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

public final class RenderUtil {
    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        poseStack.translate(-bone.getPosX() / 16.0F, bone.getPosY() / 16.0F, bone.getPosZ() / 16.0F);
        poseStack.translate(bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F);
        if (bone.getRotZ() != 0) poseStack.mulPose(Axis.ZP.rotation(bone.getRotZ()));
        if (bone.getRotY() != 0) poseStack.mulPose(Axis.YP.rotation(bone.getRotY()));
        if (bone.getRotX() != 0) poseStack.mulPose(Axis.XP.rotation(bone.getRotX()));
        poseStack.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        poseStack.translate(-bone.getPivotX() / 16.0F, -bone.getPivotY() / 16.0F, -bone.getPivotZ() / 16.0F);
    }

    public static void translateToPivotPoint(PoseStack poseStack, GeoCube cube) {
        poseStack.translate(cube.pivot().x() / 16.0, cube.pivot().y() / 16.0, cube.pivot().z() / 16.0);
    }

    public static void rotateMatrixAroundCube(PoseStack poseStack, GeoCube cube) {
        if (cube.rotation().z() != 0) poseStack.mulPose(Axis.ZP.rotation((float) cube.rotation().z()));
        if (cube.rotation().y() != 0) poseStack.mulPose(Axis.YP.rotation((float) cube.rotation().y()));
        if (cube.rotation().x() != 0) poseStack.mulPose(Axis.XP.rotation((float) cube.rotation().x()));
    }

    public static void translateAwayFromPivotPoint(PoseStack poseStack, GeoCube cube) {
        poseStack.translate(-cube.pivot().x() / 16.0, -cube.pivot().y() / 16.0, -cube.pivot().z() / 16.0);
    }

    private RenderUtil() {}
}
