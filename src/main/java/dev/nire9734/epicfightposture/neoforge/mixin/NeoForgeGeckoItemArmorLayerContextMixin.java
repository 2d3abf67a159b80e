/*
 * Lets GeckoLib's item armor layer pass a bone's armor to a skinned-mesh bridge instead of drawing
 * it, but only while NeoForgeSpecialRenderHooks reports a Gecko armor replay. At the head of
 * renderForBone it resolves the bone's armor stack, slot, model and model part through the layer's
 * own shadowed methods. It then measures the scale GeckoLib would apply to that part in the rest
 * pose and calls the bridge inside a bake-transform context. The original method is cancelled only
 * if the bridge reports that it rendered. Pseudo lets the mixin load when GeckoLib's class is
 * absent.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.nire9734.epicfightposture.compat.humanoid.client.GeckoArmorBakeTransformContext;
import dev.nire9734.epicfightposture.compat.humanoid.client.RuntimeMeshOwnership;
import dev.nire9734.epicfightposture.neoforge.compat.models.NeoForgeGeckoArmorSkinnedMeshBridge;
import dev.nire9734.epicfightposture.neoforge.compat.models.NeoForgeSpecialRenderHooks;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

@Pseudo
@Mixin(targets = "software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer", remap = false)
public abstract class NeoForgeGeckoItemArmorLayerContextMixin {

    @Shadow
    @Nullable
    protected abstract ItemStack getArmorItemForBone(GeoBone bone, LivingEntity animatable);

    @Shadow
    @NotNull
    protected abstract EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack formerItem, LivingEntity entity);

    @Shadow
    @NotNull
    protected abstract HumanoidModel<?> getModelForItem(GeoBone bone, EquipmentSlot slot, ItemStack stack, LivingEntity entity);

    @Shadow
    @NotNull
    protected abstract ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack, LivingEntity entity, HumanoidModel<?> armorModel);

    @Shadow
    protected abstract void prepModelPartForRender(PoseStack poseStack, GeoBone bone, @Nullable ModelPart modelPart);

    @Inject(
            method = "renderForBone(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/entity/LivingEntity;Lsoftware/bernie/geckolib/cache/object/GeoBone;Lnet/minecraft/client/renderer/RenderType;Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/VertexConsumer;FII)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void efpi$renderSkinnedArmor(PoseStack poseStack,
                                         LivingEntity animatable,
                                         GeoBone bone,
                                         RenderType renderType,
                                         MultiBufferSource bufferSource,
                                         VertexConsumer buffer,
                                         float partialTick,
                                         int packedLight,
                                         int packedOverlay,
                                         CallbackInfo ci) {
        // Outside a replay, nothing below runs and the layer renders as usual.
        if (!NeoForgeSpecialRenderHooks.isGeckoArmorReplayActive()) {
            return;
        }
        ItemStack armorStack = this.getArmorItemForBone(bone, animatable);
        if (armorStack == null || armorStack.isEmpty()) {
            return;
        }

        EquipmentSlot reportedSlot = this.getEquipmentSlotForBone(bone, armorStack, animatable);
        HumanoidModel<?> armorModel = this.getModelForItem(bone, reportedSlot, armorStack, animatable);
        // Only GeckoLib armor renderers are handed to the bridge. Any other armor model falls
        // through to the original method.
        if (!((Object) armorModel instanceof GeoArmorRenderer)) {
            return;
        }

        ModelPart armorPart = this.getModelPartForBone(bone, reportedSlot, armorStack, animatable, armorModel);
        // A bone without cubes has no geometry to skin, so it is left to the original method.
        if (armorPart == null || bone.getCubes() == null || bone.getCubes().isEmpty()) {
            return;
        }

        // A fresh stack isolates the transform that prepModelPartForRender writes, so only the
        // part's fit is measured and not the caller's pose.
        PoseStack fitStack = new PoseStack();
        float rotX = bone.getRotX();
        float rotY = bone.getRotY();
        float rotZ = bone.getRotZ();
        // The bone's live rotation is swapped for its initial snapshot so the measurement reflects
        // the rest pose. The finally block restores the live values even when preparation throws.
        // A throw abandons the replay and lets GeckoLib render normally.
        try {
            BoneSnapshot initialSnapshot = bone.getInitialSnapshot();
            if (initialSnapshot != null) {
                bone.setRotX(initialSnapshot.getRotX());
                bone.setRotY(initialSnapshot.getRotY());
                bone.setRotZ(initialSnapshot.getRotZ());
            }
            this.prepModelPartForRender(fitStack, bone, armorPart);
        } catch (Throwable ignored) {
            return;
        } finally {
            bone.setRotX(rotX);
            bone.setRotY(rotY);
            bone.setRotZ(rotZ);
        }

        // getScale reads the length of each axis column of the accumulated matrix, independent of
        // rotation. For example, a part scaled by 1.1 on all axes yields (1.1, 1.1, 1.1).
        Vector3f fitScale = fitStack.last().pose().getScale(new Vector3f());
        boolean rendered;
        // Try-with-resources closes the context scope after the bridge returns or throws. The
        // bridge runs through RuntimeMeshOwnership, whose isOwnedConstruction check is what makes
        // the compute-shader provider mixin report no support.
        try (GeckoArmorBakeTransformContext.Scope ignored = GeckoArmorBakeTransformContext.open(bone, fitScale)) {
            rendered = RuntimeMeshOwnership.callOwned(() -> NeoForgeGeckoArmorSkinnedMeshBridge.renderIfSupported(
                animatable,
                bone,
                armorStack,
                reportedSlot,
                armorModel,
                armorPart,
                fitScale,
                bufferSource,
                packedLight,
                packedOverlay,
                partialTick
            ));
        }

        // GeckoLib's own drawing is skipped only when the bridge drew the armor. A piece the
        // bridge does not support still renders through the original path.
        if (rendered) {
            ci.cancel();
        }
    }
}
