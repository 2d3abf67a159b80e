/*
 * Renders a humanoid-model entity through Epic Fight's patched living renderer, using a mesh baked
 * from that model plus patched elytra, held-item, armor and head layers. SpecialStateGeckoRenderer
 * builds and caches one instance per model and entity type. render keeps the source renderer for
 * the length of the call, so that mulPoseStack can apply that renderer's own scale step on top of
 * the patched transform. setJointTransforms replaces the base joint handling with only a head
 * scale for baby entities.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.LightweightHumanoidPatch;
import dev.nire9734.epicfightposture.mixin.client.LivingEntityRendererScaleInvoker;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.animation.JointTransform;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.Meshes;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.client.renderer.patched.layer.PatchedElytraLayer;
import yesman.epicfight.client.renderer.patched.layer.PatchedHeadLayer;
import yesman.epicfight.client.renderer.patched.layer.PatchedItemInHandLayer;
import yesman.epicfight.client.renderer.patched.layer.WearableItemLayer;

public final class SpecialStateHumanoidRenderer extends PatchedLivingEntityRenderer<LivingEntity,
        LightweightHumanoidPatch, HumanoidModel<LivingEntity>,
        LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>>, SkinnedMesh> {
    private final AssetAccessor<SkinnedMesh> mesh;
    /**
     * Non-null only while render runs; mulPoseStack skips the scale step whenever it is null.
     */
    private LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>> activeSourceRenderer;

    public SpecialStateHumanoidRenderer(EntityRendererProvider.Context context,
            EntityType<?> entityType, AssetAccessor<SkinnedMesh> mesh) {
        super(context, (EntityType) entityType);
        this.mesh = mesh;
        addPatchedLayer(ElytraLayer.class, new PatchedElytraLayer());
        addPatchedLayer(ItemInHandLayer.class, new PatchedItemInHandLayer());
        // Armor is drawn on the shared Meshes.BIPED mesh, not on this renderer's baked mesh.
        addPatchedLayer(HumanoidArmorLayer.class,
                new WearableItemLayer((AssetAccessor) Meshes.BIPED, false, context.m_266367_()));
        addPatchedLayer(CustomHeadLayer.class, new PatchedHeadLayer());
    }

    @Override
    public void render(LivingEntity entity, LightweightHumanoidPatch entitypatch,
            LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>> renderer,
            MultiBufferSource buffer, PoseStack poseStack, int packedLight,
            float partialTicks) {
        // Cleared in finally, so a render that throws cannot leave a stale renderer behind for the
        // next entity.
        activeSourceRenderer = renderer;
        try {
            super.render(entity, entitypatch, renderer, buffer, poseStack, packedLight, partialTicks);
        } finally {
            activeSourceRenderer = null;
        }
    }

    @Override
    public void mulPoseStack(PoseStack poseStack, Armature armature, LivingEntity entity,
            LightweightHumanoidPatch entitypatch, float partialTicks) {
        super.mulPoseStack(poseStack, armature, entity, entitypatch, partialTicks);
        // Runs after the patched transform, so the source renderer's scaling stacks on top of it;
        // the call goes through the LivingEntityRendererScaleInvoker interface that the renderer
        // is cast to.
        if (activeSourceRenderer != null) {
            LivingEntityRendererScaleInvoker scale =
                    (LivingEntityRendererScaleInvoker) activeSourceRenderer;
            scale.efpi$invokeScale(entity, poseStack, partialTicks);
        }
    }

    public AssetAccessor<SkinnedMesh> getDefaultMesh() {
        return mesh;
    }

    @Override
    public void setJointTransforms(LightweightHumanoidPatch entitypatch, Armature armature,
            Pose pose, float partialTicks) {
        // Baby entities get an enlarged head
        if (entitypatch.getOriginal().m_6162_()) {
            // The Head joint gets a uniform 1.25 scale on all three axes, combined through
            // OpenMatrix4f::mul. This override does not call super, so no other joint adjustments
            // are applied here.
            pose.orElseEmpty("Head").frontResult(JointTransform.scale(new Vec3f(1.25F, 1.25F, 1.25F)),
                    OpenMatrix4f::mul);
        }
    }

    /**
     * Returns a fixed layer height correction of 0.75.
     */
    protected float getDefaultLayerHeightCorrection() {
        return 0.75F;
    }
}
