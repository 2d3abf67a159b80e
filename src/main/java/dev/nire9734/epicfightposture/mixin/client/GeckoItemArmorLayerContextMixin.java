/*
 * Intercepts GeckoLib's ItemArmorGeoLayer.renderForBone at its head. Using the layer's own
 * shadowed lookups, it resolves the armour stack, slot, model and model part for the bone. It
 * measures a fit scale with the bone at its initial rotation and hands everything to
 * GeckoArmorSkinnedMeshBridge inside a bake-transform scope and RuntimeMeshOwnership.callOwned.
 * The layer's own drawing is cancelled only when the bridge reports it rendered; every early
 * return leaves the original path untouched.
 */
package dev.nire9734.epicfightposture.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.nire9734.epicfightposture.compat.humanoid.client.GeckoArmorBakeTransformContext;
import dev.nire9734.epicfightposture.compat.humanoid.client.GeckoArmorSkinnedMeshBridge;
import dev.nire9734.epicfightposture.compat.humanoid.client.RuntimeMeshOwnership;
import dev.nire9734.epicfightposture.compat.humanoid.client.SpecialRenderHooks;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * While a Gecko armour replay is active, Gecko armour pieces are drawn through
 * the skinned mesh path instead of ItemArmorGeoLayer's own rendering.
 */
@Pseudo
@Mixin(targets = "software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer", remap = false)
public abstract class GeckoItemArmorLayerContextMixin {
    /**
     * These shadows call the layer's own private helpers, so the stack, slot, model and part match
     * what the layer itself would use.
     */
    @Shadow @Nullable
    protected abstract ItemStack getArmorItemForBone(GeoBone bone, LivingEntity animatable);

    @Shadow @Nonnull
    protected abstract EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack,
                                                             LivingEntity animatable);

    @Shadow @Nonnull
    protected abstract HumanoidModel<?> getModelForItem(GeoBone bone, EquipmentSlot slot,
                                                        ItemStack stack, LivingEntity animatable);

    @Shadow @Nonnull
    protected abstract ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot,
                                                     ItemStack stack, LivingEntity animatable,
                                                     HumanoidModel<?> model);

    @Shadow
    protected abstract void prepModelPartForRender(PoseStack poseStack, GeoBone bone,
                                                   ModelPart modelPart);

    @Inject(method = "renderForBone(Lcom/mojang/blaze3d/vertex/PoseStack;" +
            "Lnet/minecraft/world/entity/LivingEntity;" +
            "Lsoftware/bernie/geckolib/cache/object/GeoBone;" +
            "Lnet/minecraft/client/renderer/RenderType;" +
            "Lnet/minecraft/client/renderer/MultiBufferSource;" +
            "Lcom/mojang/blaze3d/vertex/VertexConsumer;FII)V",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void efpi$renderSkinnedArmor(PoseStack poseStack, LivingEntity animatable, GeoBone bone,
                                         RenderType renderType, MultiBufferSource bufferSource,
                                         VertexConsumer buffer, float partialTick, int packedLight,
                                         int packedOverlay, CallbackInfo ci) {
        // Outside a replay, the layer renders normally.
        if (!SpecialRenderHooks.isGeckoArmorReplayActive()) return;
        ItemStack stack = getArmorItemForBone(bone, animatable);
        // An empty or missing stack means no armour on this bone, so the original method handles
        // it.
        if (stack == null || stack.m_41619_()) return;
        EquipmentSlot slot = getEquipmentSlotForBone(bone, stack, animatable);
        HumanoidModel<?> model = getModelForItem(bone, slot, stack, animatable);
        // Only GeckoLib armour models go through the bridge; vanilla HumanoidModel armour keeps
        // the layer's path.
        if (!(model instanceof GeoArmorRenderer)) return;
        ModelPart modelPart = getModelPartForBone(bone, slot, stack, animatable, model);
        if (modelPart == null) return;
        // A bone without cubes has no geometry to bake, so it falls back as well.
        if (bone.getCubes() == null || bone.getCubes().isEmpty()) return;
        // Measure the part's fit transform with the bone at its initial rotation,
        // then restore the bone's current rotation.
        PoseStack fitPose = new PoseStack();
        // The current rotations are saved because the fit measurement temporarily resets the bone
        // and must restore them.
        float rotX = bone.getRotX();
        float rotY = bone.getRotY();
        float rotZ = bone.getRotZ();
        try {
            BoneSnapshot initial = bone.getInitialSnapshot();
            // With no initial snapshot, the measurement uses the current rotation as it is.
            if (initial != null) {
                bone.setRotX(initial.getRotX());
                bone.setRotY(initial.getRotY());
                bone.setRotZ(initial.getRotZ());
            }
            // prepModelPartForRender writes into the fresh fitPose, not the caller's poseStack, so
            // only the measurement sees this transform.
            prepModelPartForRender(fitPose, bone, modelPart);
        } catch (Throwable ignored) {
            // A failing measurement abandons the replay for this bone, and the layer renders it
            // the normal way; finally still restores the rotations.
            return;
        } finally {
            bone.setRotX(rotX);
            bone.setRotY(rotY);
            bone.setRotZ(rotZ);
        }
        // The scale is taken from fitPose's m_85850_().m_252922_() matrix; for example, a fit that
        // scaled every axis by 1.1 gives (1.1, 1.1, 1.1).
        Vector3f fallbackScale = fitPose.m_85850_().m_252922_().getScale(new Vector3f());
        boolean rendered;
        // Try-with-resources closes the bake scope after rendering, even if the bridge throws.
        try (GeckoArmorBakeTransformContext.Scope ignored =
                     GeckoArmorBakeTransformContext.open(bone, fallbackScale)) {
            // The call runs through RuntimeMeshOwnership.callOwned, the same ownership class the
            // compute shader mixin consults.
            rendered = RuntimeMeshOwnership.callOwned(() -> GeckoArmorSkinnedMeshBridge.renderIfSupported(
                    animatable, bone, stack, slot, model, modelPart,
                    fallbackScale, bufferSource, packedLight, packedOverlay, partialTick));
        }
        // When the bridge declines, the layer's own rendering proceeds, so an armour piece is not
        // silently dropped.
        if (rendered) ci.cancel();
    }
}
