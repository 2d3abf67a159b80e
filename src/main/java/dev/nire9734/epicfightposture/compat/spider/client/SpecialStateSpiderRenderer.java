/*
 * Draws LightweightSpiderPatch entities with Epic Fight's spider mesh, then applies the source
 * vanilla renderer's scale on top of the patched pose. render stores the source renderer in a
 * field for exactly the span of super.render. mulPoseStack applies the extra scale through the
 * LivingEntityRendererScaleInvoker mixin only while that field is set. Because the state sits in
 * one instance field, a nested or concurrent render on the same instance would overwrite it.
 */
package dev.nire9734.epicfightposture.compat.spider.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.spider.LightweightSpiderPatch;
import dev.nire9734.epicfightposture.mixin.client.LivingEntityRendererScaleInvoker;

import net.minecraft.client.model.SpiderModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.Meshes;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.client.mesh.SpiderMesh;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;

public final class SpecialStateSpiderRenderer
        extends PatchedLivingEntityRenderer<LivingEntity, LightweightSpiderPatch, SpiderModel<LivingEntity>,
        LivingEntityRenderer<LivingEntity, SpiderModel<LivingEntity>>, SpiderMesh> {
    /**
     * This is set only inside render and is null at all other times.
     */
    private LivingEntityRenderer<LivingEntity, SpiderModel<LivingEntity>> activeSourceRenderer;

    public SpecialStateSpiderRenderer(EntityRendererProvider.Context context, EntityType<?> entityType) {
        super(context, entityType);
    }

    @Override
    public void render(LivingEntity entity,
                       LightweightSpiderPatch entitypatch,
                       LivingEntityRenderer<LivingEntity, SpiderModel<LivingEntity>> renderer,
                       MultiBufferSource buffer,
                       PoseStack poseStack,
                       int packedLight,
                       float partialTicks) {
        this.activeSourceRenderer = renderer;
        try {
            super.render(entity, entitypatch, renderer, buffer, poseStack, packedLight, partialTicks);
        } finally {
            // Clearing in finally means that even a render that throws leaves no stale renderer
            // for a later mulPoseStack call.
            this.activeSourceRenderer = null;
        }
    }

    @Override
    public void mulPoseStack(PoseStack poseStack,
                             Armature armature,
                             LivingEntity entity,
                             LightweightSpiderPatch entitypatch,
                             float partialTicks) {
        // The base transform is applied first and the vanilla scale is multiplied after it, so the
        // scale acts in the patched pose's space.
        super.mulPoseStack(poseStack, armature, entity, entitypatch, partialTicks);
        // When mulPoseStack runs outside render, the field is null and no extra scale is applied.
        if (this.activeSourceRenderer != null) {
            ((LivingEntityRendererScaleInvoker) this.activeSourceRenderer).efpi$invokeScale(
                    entity, poseStack, partialTicks);
        }
    }

    @Override
    public AssetAccessor<SpiderMesh> getDefaultMesh() {
        return Meshes.SPIDER;
    }
}
