/*
 * Replays a living renderer's layers over the posed skinned body, the Lionfish layer bridges, the
 * buffer capture and the layer pose overrides open around them. The caller checks the renderer
 * and its layers and opens the layer-replay hook.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;

/** Replays a LivingEntityRenderer's render layers against an EpicFight Armature. */
public final class LivingRenderLayerReplay {

    public static void render(LivingEntity entity,
                              EntityModel<?> model,
                              List<RenderLayer<?, ?>> layers,
                              MultiBufferSource buffer,
                              PoseStack poseStack,
                              int packedLight,
                              float partialTicks,
                              Armature armature,
                              SkinnedMesh primaryMesh,
                              HumanoidSkeletonDescriptor primaryDescriptor) {
        // Limb values are zero for a dead entity or one that is riding something. Baby entities
        // swing three times as fast.
        float limbSwingAmount = entity.isAlive() && !entity.isPassenger()
                ? Math.min(1.0F, entity.walkAnimation.speed(partialTicks))
                : 0.0F;
        float limbSwing = entity.isAlive() && !entity.isPassenger()
                ? entity.walkAnimation.position(partialTicks)
                : 0.0F;
        if (entity.isBaby()) limbSwing *= 3.0F;

        float bodyYaw = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTicks, entity.yHeadRotO, entity.yHeadRot);
        // The head yaw is wrapped into the range -180 to 180 degrees relative to the body, so
        // crossing the wrap-around point does not create a jump of about 360 degrees.
        float netHeadYaw = Mth.wrapDegrees(headYaw - bodyYaw);
        float headPitch = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());
        float ageInTicks = entity.tickCount + partialTicks;

        // The push is undone in the finally block, so an exception in a layer leaves the pose
        // stack balanced.
        poseStack.pushPose();
        try {
            // Apply the armature's root joint pose, then flip into model space.
            MathUtils.mulStack(poseStack, armature.getPoseMatrices()[armature.rootJoint.getId()]);
            // Same X/Y flip as in vanilla living rendering, so the layers see the model-space
            // orientation they expect.
            poseStack.scale(-1.0F, -1.0F, 1.0F);
            // These scopes stay open for the whole replay rather than per layer.
            try (LionfishLayerRenderTargetCapture.Scope ignoredRenderTargets =
                         LionfishLayerRenderTargetCapture.open(buffer);
                 LionfishPrimaryModelLayerBridge.Scope ignoredPrimary =
                         LionfishPrimaryModelLayerBridge.open(model, primaryMesh, armature);
                 LionfishSecondaryModelLayerBridge.Scope ignoredSecondary =
                         LionfishSecondaryModelLayerBridge.open(model, primaryDescriptor, armature);
                 LayerPoseOverrideContext.Scope ignoredParts =
                         LayerPoseOverrideContext.open(
                                 entity, model, layers, armature, primaryDescriptor)) {
                for (RenderLayer<?, ?> layer : layers) {
                    if (layer == null) continue;

                    // The unchecked cast holds because the renderer's layers were built for this
                    // entity and its model.
                    @SuppressWarnings("unchecked")
                    RenderLayer<LivingEntity, EntityModel<LivingEntity>> typed =
                            (RenderLayer<LivingEntity, EntityModel<LivingEntity>>) layer;
                    typed.render(poseStack, buffer, packedLight, entity,
                            limbSwing, limbSwingAmount, partialTicks, ageInTicks,
                            netHeadYaw, headPitch);
                }
            }
        } finally {
            poseStack.popPose();
        }
    }

    private LivingRenderLayerReplay() {}
}
