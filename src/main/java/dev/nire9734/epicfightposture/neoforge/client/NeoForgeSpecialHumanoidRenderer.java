/*
 * Renders any living entity type that has a humanoid model through Epic Fight's patched
 * living-entity pipeline. Its vanilla elytra, held-item, armor and head layers are swapped for
 * patched versions. During each guarded render the vanilla source renderer is kept in a field, so
 * mulPoseStack can apply that renderer's own scale after the armature transform. The field is
 * cleared afterwards, and baby entities get an enlarged head joint.
 */
package dev.nire9734.epicfightposture.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.client.SpecialRenderGuard;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeLightweightHumanoidPatch;
import dev.nire9734.epicfightposture.neoforge.mixin.NeoForgeLivingRendererScaleInvoker;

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

public final class NeoForgeSpecialHumanoidRenderer extends PatchedLivingEntityRenderer<LivingEntity, NeoForgeLightweightHumanoidPatch<LivingEntity>, HumanoidModel<LivingEntity>, LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>>, SkinnedMesh> {
    private final AssetAccessor<SkinnedMesh> runtimeMesh;
    /**
     * Non-null only while renderUnguarded runs. A mulPoseStack call at any other time skips the
     * source scale.
     */
    private LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>> activeSourceRenderer;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public NeoForgeSpecialHumanoidRenderer(EntityRendererProvider.Context context, EntityType<?> entityType,
                                           AssetAccessor<SkinnedMesh> runtimeMesh) {
        // The raw cast lets any entity type reach a superclass that expects a LivingEntity-typed
        // EntityType.
        super(context, (EntityType) entityType);
        this.runtimeMesh = runtimeMesh;
        // Each call maps a vanilla layer class to the patched layer drawn in its place. Armor is
        // drawn as wearable items on the biped mesh.
        this.addPatchedLayer(ElytraLayer.class, new PatchedElytraLayer<>());
        this.addPatchedLayer(ItemInHandLayer.class, new PatchedItemInHandLayer<>());
        this.addPatchedLayer(HumanoidArmorLayer.class, new WearableItemLayer<>((AssetAccessor) Meshes.BIPED, false, context.getModelManager()));
        this.addPatchedLayer(CustomHeadLayer.class, new PatchedHeadLayer<>());
    }

    @Override public void render(LivingEntity entity, NeoForgeLightweightHumanoidPatch<LivingEntity> entitypatch, LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>> source, MultiBufferSource buffer, PoseStack stack, int light, float partialTicks) {
        SpecialRenderGuard.render(entity, stack, () -> this.renderUnguarded(entity, entitypatch, source, buffer, stack, light, partialTicks));
    }

    private void renderUnguarded(LivingEntity entity, NeoForgeLightweightHumanoidPatch<LivingEntity> entitypatch, LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>> source, MultiBufferSource buffer, PoseStack stack, int light, float partialTicks) {
        // Set before super.render so any mulPoseStack call inside it sees the source renderer. It
        // is reset in finally so a thrown render cannot leave it set.
        this.activeSourceRenderer = source;
        try {
            super.render(entity, entitypatch, source, buffer, stack, light, partialTicks);
        } finally {
            this.activeSourceRenderer = null;
        }
    }

    @Override public void mulPoseStack(PoseStack stack, Armature armature, LivingEntity entity, NeoForgeLightweightHumanoidPatch<LivingEntity> entitypatch, float partialTicks) {
        super.mulPoseStack(stack, armature, entity, entitypatch, partialTicks);
        // The scale is applied after the superclass transform, so it works in the armature's
        // already transformed space.
        if (this.activeSourceRenderer != null) {
            ((NeoForgeLivingRendererScaleInvoker)(Object)this.activeSourceRenderer).efpi$invokeScale(entity, stack, partialTicks);
        }
    }

    public AssetAccessor<SkinnedMesh> getDefaultMesh() { return this.runtimeMesh; }

    @Override
    public void setJointTransforms(NeoForgeLightweightHumanoidPatch<LivingEntity> entitypatch, Armature armature, Pose pose, float partialTicks) {
        if (entitypatch.getOriginal().isBaby()) {
            // For babies, orElseEmpty gets or creates the Head joint transform and combines a
            // uniform 1.25 scale into it via OpenMatrix4f::mul. A baby's head ends up 25% larger
            // on each axis, and adults leave the pose untouched.
            pose.orElseEmpty("Head").frontResult(JointTransform.scale(new Vec3f(1.25F, 1.25F, 1.25F)), OpenMatrix4f::mul);
        }
    }

    /**
     * A fixed 0.75, whatever the entity.
     */
    protected float getDefaultLayerHeightCorrection() { return 0.75F; }
}
