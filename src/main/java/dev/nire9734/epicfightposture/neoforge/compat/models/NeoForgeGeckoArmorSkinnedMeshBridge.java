/*
 * Connects GeckoLib armor renderers to GeckoArmorSkinnedMeshCore by supplying a Platform that
 * knows the NeoForge-side GeckoLib renderer API. prepareArmor readies a renderer's baked model for
 * one slot. It resets the model to bind pose, reapplies the vanilla humanoid transforms, hides
 * unrelated bones and picks a texture and render type. regionBones lists the renderer's eight
 * region bones. openFrame wraps the core's per-frame scope in an AutoCloseable record,
 * renderIfSupported draws one armor piece through the core, and clearCache empties the core's
 * cache.
 */
package dev.nire9734.epicfightposture.neoforge.compat.models;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.client.GeckoArmorSkinnedMeshCore;
import dev.nire9734.epicfightposture.compat.humanoid.client.GeckoBindPoseOperations;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.neoforge.mixin.NeoForgeGeoArmorRendererInvoker;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;

import yesman.epicfight.api.model.Armature;

/** NeoForge adapter between GeckoLib armor renderers and the shared armor attachment render core. */
public final class NeoForgeGeckoArmorSkinnedMeshBridge {
    /**
     * A single adapter with no fields, passed into every renderIfSupported call.
     */
    private static final GeckoArmorSkinnedMeshCore.Platform PLATFORM =
            new GeckoArmorSkinnedMeshCore.Platform() {
        @Override
        public GeckoArmorSkinnedMeshCore.PreparedArmorBase prepareArmor(
                GeoArmorRenderer<?> renderer,
                LivingEntity gecko,
                ItemStack stack,
                EquipmentSlot slot,
                HumanoidModel<?> baseModel,
                ModelPart sourcePart,
                MultiBufferSource bufferSource,
                float partialTicks) {
            // Any throwable from the GeckoLib calls is swallowed and returned as null, the same
            // result an unsupported renderer gives. A failing armor model therefore doesn't abort
            // the caller's render.
            try {
                // The raw type lets the methods be called on a renderer whose wildcard type
                // parameter can't be named here.
                @SuppressWarnings({"rawtypes", "unchecked"})
                GeoArmorRenderer rawRenderer = renderer;
                // Must run first: it stores the entity, stack, slot and base model on the
                // renderer, and the animatable read on the next line comes from that state.
                rawRenderer.prepForRender(gecko, stack, slot, baseModel);
                GeoAnimatable animatable = (GeoAnimatable) rawRenderer.getAnimatable();
                GeoModel geoModel = rawRenderer.getGeoModel();
                ResourceLocation modelLocation = geoModel.getModelResource(animatable);
                BakedGeoModel bakedModel = geoModel.getBakedModel(modelLocation);
                // Returns null without rendering when the model isn't baked, has no bone list, or
                // the renderer doesn't implement the mixin invoker needed for the base-model
                // steps.
                if (bakedModel == null || bakedModel.topLevelBones() == null
                        || !(renderer instanceof NeoForgeGeoArmorRendererInvoker invoker)) {
                    return null;
                }

                // Resetting first keeps transforms from a previous frame or slot from stacking
                // onto the ones applied next.
                GeckoBindPoseTransforms.resetToInitial(bakedModel);
                // Reapply the vanilla base-model transforms onto the Gecko bones.
                invoker.efpi$applyBaseModel(baseModel);
                // Bones are looked up from this baked model between copying the base model and
                // applying its transformations, so the transformations land on this model's bones.
                invoker.efpi$grabRelevantBones(bakedModel);
                invoker.efpi$applyBaseTransformations(baseModel);
                // Hide the bones that do not belong to this slot's part.
                renderer.applyBoneVisibilityByPart(slot, sourcePart, baseModel);

                ResourceLocation texture = ((GeoRenderer) rawRenderer).getTextureLocation(animatable);
                RenderType renderType = ((GeoRenderer) rawRenderer).getRenderType(
                        animatable, texture, bufferSource, partialTicks);
                // A renderer that returns no render type falls back to vanilla's cutout, no-cull
                // armor type for the same texture.
                if (renderType == null) {
                    renderType = RenderType.armorCutoutNoCull(texture);
                }
                return new GeckoArmorSkinnedMeshCore.PreparedArmorBase(
                        bakedModel, texture, renderType);
            } catch (Throwable ignored) {
                return null;
            }
        }

        @Override
        public GeoBone[] regionBones(GeoArmorRenderer<?> renderer) {
            @SuppressWarnings({"rawtypes", "unchecked"})
            GeoArmorRenderer rawRenderer = renderer;
            GeoModel geoModel = rawRenderer.getGeoModel();
            return new GeoBone[] {
                    rawRenderer.getHeadBone(geoModel),
                    rawRenderer.getBodyBone(geoModel),
                    rawRenderer.getRightArmBone(geoModel),
                    rawRenderer.getLeftArmBone(geoModel),
                    rawRenderer.getRightLegBone(geoModel),
                    rawRenderer.getLeftLegBone(geoModel),
                    rawRenderer.getRightBootBone(geoModel),
                    rawRenderer.getLeftBootBone(geoModel)
            };
        }

        @Override
        public boolean isArmorSlot(EquipmentSlot slot) {
            // Only humanoid armor slots qualify, so hand and animal-armor slots return false.
            return slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
        }

        @Override
        public GeckoBindPoseOperations poseOperations() {
            // Gives the core the same shared bind-pose operations that prepareArmor uses for its
            // reset.
            return GeckoBindPoseTransforms.OPERATIONS;
        }
    };

    public static void clearCache() {
        GeckoArmorSkinnedMeshCore.clearCache();
    }

    public static FrameScope openFrame(
            LivingEntity gecko,
            Armature armature,
            HumanoidSkeletonDescriptor skeleton,
            PoseStack bodyPoseStack) {
        // Wraps the core's scope so callers can close the frame through this class's own type.
        return new FrameScope(GeckoArmorSkinnedMeshCore.openFrame(
                gecko, armature, skeleton, bodyPoseStack));
    }

    public static boolean renderIfSupported(
            LivingEntity gecko,
            GeoBone sourceBone,
            ItemStack stack,
            EquipmentSlot slot,
            HumanoidModel<?> baseModel,
            ModelPart sourcePart,
            Vector3f fitScale,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay,
            float partialTicks) {
        // PLATFORM is passed on every call, so the core reaches the renderer only through the
        // adapter above.
        return GeckoArmorSkinnedMeshCore.renderIfSupported(
                gecko, sourceBone, stack, slot, baseModel, sourcePart, fitScale,
                bufferSource, packedLight, packedOverlay, partialTicks, PLATFORM);
    }

    /**
     * Closing forwards directly to the core's frame scope, so the record can serve as a
     * try-with-resources resource.
     */
    public record FrameScope(GeckoArmorSkinnedMeshCore.FrameScope delegate) implements AutoCloseable {
        @Override
        public void close() {
            delegate.close();
        }
    }

    private NeoForgeGeckoArmorSkinnedMeshBridge() {}
}
