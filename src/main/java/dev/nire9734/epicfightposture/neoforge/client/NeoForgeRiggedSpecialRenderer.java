/*
 * Draws a living entity with an Epic Fight skinned mesh taken from a prepared rig, then adds extra
 * parts chosen by the rig's backend tag. Every draw goes through SpecialRenderGuard. The work
 * happens inside one pushed pose in this order: armature transform, the source renderer's scale,
 * armature posing, the main mesh, backend attachments, and an optional outline pass. The mesh,
 * attachment plan, skeleton and tag are read once from the prepared rig.
 */
package dev.nire9734.epicfightposture.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.client.SpecialRenderGuard;
import dev.nire9734.epicfightposture.compat.humanoid.client.ModelPartAttachmentPlan;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeLightweightHumanoidPatch;
import dev.nire9734.epicfightposture.neoforge.compat.models.ModelPartDynamicAttachmentRenderer;
import dev.nire9734.epicfightposture.neoforge.compat.models.NeoForgeModelPartLayerBridge;
import dev.nire9734.epicfightposture.neoforge.mixin.NeoForgeLivingRendererScaleInvoker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;

public final class NeoForgeRiggedSpecialRenderer extends PatchedEntityRenderer<LivingEntity, NeoForgeLightweightHumanoidPatch<LivingEntity>, EntityRenderer<LivingEntity>, SkinnedMesh> {
    private final AssetAccessor<SkinnedMesh> runtimeMesh;
    private final ModelPartAttachmentPlan attachments;
    private final HumanoidSkeletonDescriptor skeleton;
    /**
     * Matched by exact string against "modelpart", "geckolib" and "lionfish". Any other value,
     * including null, gets only the mesh plus any dynamic attachments.
     */
    private final String sourceBackend;

    public NeoForgeRiggedSpecialRenderer(NeoForgePreparedRig prepared) {
        this.runtimeMesh = prepared.mesh();
        this.attachments = prepared.attachments();
        this.skeleton = prepared.skeleton();
        this.sourceBackend = prepared.backend();
    }

    @Override public void render(LivingEntity entity, NeoForgeLightweightHumanoidPatch<LivingEntity> patch, EntityRenderer<LivingEntity> source, MultiBufferSource buffers, PoseStack stack, int light, float partialTicks) {
        SpecialRenderGuard.render(entity, stack, () -> this.renderUnguarded(entity, patch, source, buffers, stack, light, partialTicks));
    }

    private void renderUnguarded(LivingEntity entity, NeoForgeLightweightHumanoidPatch<LivingEntity> patch, EntityRenderer<LivingEntity> source, MultiBufferSource buffers, PoseStack stack, int light, float partialTicks) {
        super.render(entity, patch, source, buffers, stack, light, partialTicks);
        Minecraft minecraft = Minecraft.getInstance();
        ResourceLocation texture = source.getTextureLocation(entity);
        // Without a texture no render type can be built, so everything after the base render is
        // skipped. Nothing has been pushed yet, so the stack stays balanced.
        if (texture == null) return;
        Armature armature = patch.getArmature();
        // Uses the hurt row of the overlay while hurtTime is above 5, e.g. hurtTime 8 tints the
        // mesh and hurtTime 3 does not.
        int overlay = OverlayTexture.pack(0, OverlayTexture.v(entity.hurtTime > 5));
        stack.pushPose();
        // The finally block pops the pose even if a draw or bridge throws.
        try {
            this.mulPoseStack(stack, armature, entity, patch, partialTicks);
            // Calls the vanilla renderer's scale hook through the mixin invoker after the armature
            // transform. Source renderers that are not LivingEntityRenderer get no extra scale.
            if (source instanceof LivingEntityRenderer<?, ?> living) {
                ((NeoForgeLivingRendererScaleInvoker)(Object)living).efpi$invokeScale(entity, stack, partialTicks);
            }
            this.setArmaturePose(patch, armature, partialTicks);
            SkinnedMesh mesh = this.runtimeMesh.get();
            // As in vanilla, an invisible entity is hidden from the local player, unless that
            // player may still see it (a spectator), who sees it translucent at 0.15 alpha.
            float alpha = entity.isInvisible() ? 0.15F : 1.0F;
            if (!entity.isInvisibleTo(minecraft.player)) mesh.draw(stack, buffers, alpha < 1.0F ? RenderType.entityTranslucent(texture) : RenderType.entityCutoutNoCull(texture), light, 1.0F, 1.0F, 1.0F, alpha, overlay, armature, armature.getPoseMatrices());
            // The "modelpart" backend always uses the layer bridge, even with a null or empty
            // plan. Other backends use the dynamic renderer only when the plan has entries, e.g. a
            // "geckolib" rig with a non-empty plan gets dynamic attachments here and GeckoLib
            // attachments below.
            if ("modelpart".equals(this.sourceBackend)) {
                NeoForgeModelPartLayerBridge.render(entity, source, buffers, stack, light, overlay, partialTicks, texture, armature, skeleton, attachments);
            } else if (this.attachments != null && !this.attachments.isEmpty()) {
                ModelPartDynamicAttachmentRenderer.render(this.attachments, entity, source, buffers, stack, light, overlay, partialTicks, texture, armature);
            }
            if ("geckolib".equals(this.sourceBackend)) {
                NeoForgeOptionalBackendBridge.renderGeckoAttachments(entity, patch, source, buffers, stack, light, overlay, partialTicks, skeleton);
                NeoForgeOptionalBackendBridge.armGeckoPostRenderTorso(entity, patch, source);
            } else if ("lionfish".equals(this.sourceBackend)) {
                NeoForgeOptionalBackendBridge.renderLionfishLayers(entity, source, buffers, stack, light, partialTicks, armature, mesh, skeleton);
            }
            // Redraws the same posed mesh at full alpha with the outline render type, even when
            // the main draw was translucent.
            if (minecraft.shouldEntityAppearGlowing(entity)) {
                mesh.draw(stack, buffers, RenderType.outline(texture), light, 1.0F, 1.0F, 1.0F, 1.0F, overlay, armature, armature.getPoseMatrices());
            }
        } finally {
            stack.popPose();
        }
    }

    public AssetAccessor<SkinnedMesh> getDefaultMesh() { return this.runtimeMesh; }
}
