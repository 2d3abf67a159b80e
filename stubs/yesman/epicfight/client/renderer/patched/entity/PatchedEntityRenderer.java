/*
 * Stand-in for Epic Fight's patched entity renderer: turns the PoseStack to the entity's body yaw
 * and poses the armature (the patch's pose, with the renderer's own joint transforms on top)
 * before a subclass draws. The stand-in's animations carry no keyframes, so the animated pose is
 * the bind pose.
 */
package yesman.epicfight.client.renderer.patched.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public abstract class PatchedEntityRenderer<E extends LivingEntity, T extends LivingEntityPatch<E>, R extends EntityRenderer<E>, AM extends SkinnedMesh> {
    public void render(E entity, T entitypatch, R renderer, MultiBufferSource buffer, PoseStack poseStack, int packedLight, float partialTicks) {
    }

    public void mulPoseStack(PoseStack poseStack, Armature armature, E entity, T entitypatch, float partialTicks) {
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot)));
    }

    public void setArmaturePose(T entitypatch, Armature armature, float partialTicks) {
        Pose pose = new Pose();
        setJointTransforms(entitypatch, armature, pose, partialTicks);
        armature.setPose(pose);
    }

    public void setJointTransforms(T entitypatch, Armature armature, Pose pose, float partialTicks) {
    }

    public abstract AssetAccessor<AM> getDefaultMesh();
}
