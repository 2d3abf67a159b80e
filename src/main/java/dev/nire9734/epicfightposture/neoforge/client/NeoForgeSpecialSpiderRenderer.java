/*
 * Renders a living entity with a spider model through Epic Fight's patched pipeline, using the
 * stock spider mesh and registering no extra layers. For the length of each guarded render it
 * keeps the vanilla source renderer in a field. This lets mulPoseStack add that renderer's scale
 * after the armature transform.
 */
package dev.nire9734.epicfightposture.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.client.SpecialRenderGuard;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeLightweightSpiderPatch;
import dev.nire9734.epicfightposture.neoforge.mixin.NeoForgeLivingRendererScaleInvoker;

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

public final class NeoForgeSpecialSpiderRenderer extends PatchedLivingEntityRenderer<LivingEntity, NeoForgeLightweightSpiderPatch<LivingEntity>, SpiderModel<LivingEntity>, LivingEntityRenderer<LivingEntity, SpiderModel<LivingEntity>>, SpiderMesh> {
    /**
     * Holds the vanilla spider renderer only during renderUnguarded. At other times it is null,
     * which makes mulPoseStack skip the extra scale.
     */
    private LivingEntityRenderer<LivingEntity, SpiderModel<LivingEntity>> source;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public NeoForgeSpecialSpiderRenderer(EntityRendererProvider.Context context, EntityType<?> type) { super(context, (EntityType) type); }

    @Override
    public void render(LivingEntity entity, NeoForgeLightweightSpiderPatch<LivingEntity> patch, LivingEntityRenderer<LivingEntity, SpiderModel<LivingEntity>> renderer,
                       MultiBufferSource buffer, PoseStack pose, int light, float ticks) {
        SpecialRenderGuard.render(entity, pose, () -> renderUnguarded(entity, patch, renderer, buffer, pose, light, ticks));
    }

    private void renderUnguarded(LivingEntity entity, NeoForgeLightweightSpiderPatch<LivingEntity> patch, LivingEntityRenderer<LivingEntity, SpiderModel<LivingEntity>> renderer,
                                 MultiBufferSource buffer, PoseStack pose, int light, float ticks) {
        // The finally below resets the field even if super.render throws, so a later mulPoseStack
        // never uses a stale renderer.
        this.source = renderer;
        try {
            super.render(entity, patch, renderer, buffer, pose, light, ticks);
        } finally {
            this.source = null;
        }
    }

    @Override
    public void mulPoseStack(PoseStack pose, Armature armature, LivingEntity entity, NeoForgeLightweightSpiderPatch<LivingEntity> patch, float ticks) {
        super.mulPoseStack(pose, armature, entity, patch, ticks);
        if (this.source != null) {
            ((NeoForgeLivingRendererScaleInvoker)(Object)this.source).efpi$invokeScale(entity, pose, ticks);
        }
    }

    /**
     * Always returns Meshes.SPIDER. The raw cast adapts its declared type to an AssetAccessor of
     * SpiderMesh.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public AssetAccessor<SpiderMesh> getDefaultMesh() { return (AssetAccessor) Meshes.SPIDER; }
}
