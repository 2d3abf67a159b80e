/*
 * Draws a living entity with a prepared skinned mesh posed on the entity patch's armature, then
 * replays model-part attachments and render layers on top. The constructors only store the mesh
 * and the optional attachment plan and skeleton descriptor. On each frame, render runs the parent
 * renderer and then applies the patch's pose-stack transform and an optional scale step. It sets
 * the armature pose, draws the mesh, and then runs the attachment and layer passes inside one
 * SourceModelPreparation scope. Every pose-stack change is undone in a finally block.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.mixin.client.LivingEntityRendererScaleInvoker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Entity-patch renderer that draws a prepared LionFishAPI mesh on the entity's
 * armature and then replays model-part attachments and render layers.
 */
public final class SpecialStateLionfishRenderer extends PatchedEntityRenderer<LivingEntity, LivingEntityPatch<LivingEntity>, EntityRenderer<LivingEntity>, SkinnedMesh> {
    /**
     * Accessor for the mesh. get() is called on every render, so the mesh is resolved per frame,
     * not at construction.
     */
    private final AssetAccessor<SkinnedMesh> mesh;

    /**
     * Optional attachment plan; when it is null or empty, the attachment pass is skipped.
     */
    private final ModelPartAttachmentPlan modelPartAttachments;

    /**
     * Optional skeleton descriptor, passed unchanged to the layer replay; it may be null.
     */
    private final HumanoidSkeletonDescriptor skeleton;

    /**
     * Builds a renderer that has no attachments and no skeleton descriptor.
     */
    public SpecialStateLionfishRenderer(AssetAccessor<SkinnedMesh> mesh, EntityRendererProvider.Context context) {
        this(mesh, context, null, null);
    }

    /**
     * Builds a renderer with attachments but no skeleton descriptor.
     */
    public SpecialStateLionfishRenderer(
            AssetAccessor<SkinnedMesh> mesh,
            EntityRendererProvider.Context context,
            ModelPartAttachmentPlan modelPartAttachments) {
        this(mesh, context, modelPartAttachments, null);
    }

    public SpecialStateLionfishRenderer(
            AssetAccessor<SkinnedMesh> mesh,
            EntityRendererProvider.Context context,
            ModelPartAttachmentPlan modelPartAttachments,
            HumanoidSkeletonDescriptor skeleton) {
        this.mesh = mesh;
        this.modelPartAttachments = modelPartAttachments;
        this.skeleton = skeleton;
    }

    /**
     * The mesh must be drawn after the pose stack transform, the optional scale and
     * setArmaturePose. Otherwise it would draw with stale pose matrices or in the wrong space.
     */
    @Override
    public void render(LivingEntity entity, LivingEntityPatch<LivingEntity> entitypatch, EntityRenderer<LivingEntity> renderer, MultiBufferSource buffer, PoseStack poseStack, int packedLight, float partialTicks) {
        super.render(entity, entitypatch, renderer, buffer, poseStack, packedLight, partialTicks);

        Minecraft minecraft = Minecraft.m_91087_();
        ResourceLocation texture = renderer.m_5478_(entity);
        Armature armature = entitypatch.getArmature();
        // The second overlay coordinate depends only on whether f_20916_ exceeds 5. The first
        // coordinate is fixed at 0.
        int overlay = OverlayTexture.m_118093_(0, OverlayTexture.m_118096_(entity.f_20916_ > 5));

        // m_85836_ here is matched by m_85849_ in the finally block, so a failed draw or replay
        // cannot leave this frame's transforms on the caller's stack.
        poseStack.m_85836_();
        try {
            this.mulPoseStack(poseStack, armature, entity, entitypatch, partialTicks);
            // The extra scale step applies only when the vanilla renderer is a
            // LivingEntityRenderer that also carries the mixin invoker. Any other renderer is
            // drawn without it.
            if (renderer instanceof LivingEntityRenderer<?, ?> livingRenderer
                    && livingRenderer instanceof LivingEntityRendererScaleInvoker invoker) {
                invoker.efpi$invokeScale(entity, poseStack, partialTicks);
            }
            this.setArmaturePose(entitypatch, armature, partialTicks);

            SkinnedMesh runtimeMesh = this.mesh.get();
            // As in vanilla, an invisible entity is hidden from the local player, unless that
            // player may still see it (a spectator), who sees it translucent at 0.15 alpha.
            float alpha = entity.m_20145_() ? 0.15F : 1.0F;
            // The first render type is used only when alpha drops below 1, i.e. the 0.15 case; at
            // full alpha the second type is chosen.
            RenderType bodyRenderType = alpha < 1.0F ? RenderType.m_110473_(texture) : RenderType.m_110458_(texture);
            if (!entity.m_20177_(minecraft.f_91074_)) runtimeMesh.draw(poseStack, buffer, bodyRenderType, packedLight, 1.0F, 1.0F, 1.0F, alpha, overlay, armature, armature.getPoseMatrices());

            // A second pass with a different render type and fixed alpha 1.0 runs whenever
            // m_91314_ holds for the entity, independent of whether the body pass above ran.
            if (minecraft.m_91314_(entity)) {
                runtimeMesh.draw(
                        poseStack,
                        buffer,
                        RenderType.m_110491_(texture),
                        packedLight,
                        1.0F,
                        1.0F,
                        1.0F,
                        1.0F,
                        overlay,
                        armature,
                        armature.getPoseMatrices());
            }

            // A null plan counts the same as an empty one, which makes the one- and two-argument
            // constructors safe.
            boolean hasAttachments = this.modelPartAttachments != null && !this.modelPartAttachments.isEmpty();
            boolean hasLayers = LivingRenderLayerBridge.hasReplayLayers(renderer);
            // The SourceModelPreparation scope is opened only if at least one pass will use it,
            // and try-with-resources closes it even if a pass throws.
            if (hasAttachments || hasLayers) {
                try (SourceModelPreparation.Scope ignored = SourceModelPreparation.open(entity, renderer, partialTicks)) {
                    if (hasAttachments) {
                        ModelPartDynamicAttachmentRenderer.renderPrepared(
                                this.modelPartAttachments,
                                entity,
                                renderer,
                                buffer,
                                poseStack,
                                packedLight,
                                overlay,
                                texture,
                                armature);
                    }
                    // Layers replay after attachments, on the same pose stack and armature, and
                    // they receive the same runtime mesh that drew the body.
                    if (hasLayers) {
                        LivingRenderLayerBridge.replayPrepared(
                                entity,
                                renderer,
                                buffer,
                                poseStack,
                                packedLight,
                                partialTicks,
                                armature,
                                runtimeMesh,
                                this.skeleton);
                    }
                }
            }
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Returns the accessor given to the constructor, not a resolved mesh.
     */
    public AssetAccessor<SkinnedMesh> getDefaultMesh() {
        return this.mesh;
    }
}
