package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.mixin.client.LivingEntityRendererLayersAccessor;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;

/** Replays a LivingEntityRenderer's render layers against an EpicFight Armature. */
public final class LivingRenderLayerBridge {

    /**
     * True only for a living renderer that exposes a non-empty layer list through the accessor
     * mixin.
     */
    public static boolean hasReplayLayers(EntityRenderer<LivingEntity> renderer) {
        if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)
                || !(livingRenderer instanceof LivingEntityRendererLayersAccessor accessor)) return false;
        List<RenderLayer<?, ?>> layers = accessor.efpi$getLayers();
        return layers != null && !layers.isEmpty();
    }

    public static void replay(LivingEntity entity,
                                  EntityRenderer<LivingEntity> renderer,
                                  MultiBufferSource buffer,
                                  PoseStack poseStack,
                                  int packedLight,
                                  float partialTicks,
                                  Armature armature,
                                  SkinnedMesh primaryMesh,
                                  HumanoidSkeletonDescriptor primaryDescriptor) {
        if (!hasReplayLayers(renderer)) return;
        // The source model is prepared for this entity and frame only while the scope is open, and
        // the scope closes even if a layer throws.
        try (SourceModelPreparation.Scope ignored =
                SourceModelPreparation.open(entity, renderer, partialTicks)) {
            replayPrepared(entity, renderer, buffer, poseStack, packedLight, partialTicks, armature,
                    primaryMesh, primaryDescriptor);
        }
    }

    static void replayPrepared(LivingEntity entity,
                               EntityRenderer<LivingEntity> renderer,
                               MultiBufferSource buffer,
                               PoseStack poseStack,
                               int packedLight,
                               float partialTicks,
                               Armature armature,
                               SkinnedMesh primaryMesh,
                               HumanoidSkeletonDescriptor primaryDescriptor) {
        if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)
                || !(livingRenderer instanceof LivingEntityRendererLayersAccessor accessor)
                || armature == null) return;

        List<RenderLayer<?, ?>> layers = accessor.efpi$getLayers();
        if (layers == null || layers.isEmpty()) return;

        EntityModel<?> model = livingRenderer.m_7200_();
        // Limb values are zero for a dead entity or one that is riding something. Baby entities
        // swing three times as fast.
        float limbSwingAmount = entity.m_6084_() && !entity.m_20159_()
                ? Math.min(1.0F, entity.f_267362_.m_267711_(partialTicks))
                : 0.0F;
        float limbSwing = entity.m_6084_() && !entity.m_20159_()
                ? entity.f_267362_.m_267590_(partialTicks)
                : 0.0F;
        if (entity.m_6162_()) limbSwing *= 3.0F;

        float bodyYaw = Mth.m_14189_(partialTicks, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTicks, entity.f_20886_, entity.f_20885_);
        // The head yaw is wrapped into the range -180 to 180 degrees relative to the body, so
        // crossing the wrap-around point does not create a jump of about 360 degrees.
        float netHeadYaw = Mth.m_14177_(headYaw - bodyYaw);
        float headPitch = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());
        float ageInTicks = entity.f_19797_ + partialTicks;

        // The push, and the begin of the replay hook, are undone in the finally block, so an
        // exception in a layer leaves neither the pose stack nor the hook state unbalanced.
        poseStack.m_85836_();
        SpecialRenderHooks.beginLayerReplay();
        try {
            // Apply the armature's root joint pose, then flip into model space.
            MathUtils.mulStack(poseStack, armature.getPoseMatrices()[armature.rootJoint.getId()]);
            // Same X/Y flip as in vanilla living rendering, so the layers see the model-space
            // orientation they expect.
            poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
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
                    typed.m_6494_(poseStack, buffer, packedLight, entity,
                            limbSwing, limbSwingAmount, partialTicks, ageInTicks,
                            netHeadYaw, headPitch);
                }
            }
        } finally {
            SpecialRenderHooks.endLayerReplay();
            poseStack.m_85849_();
        }
    }

    private LivingRenderLayerBridge() {}
}
