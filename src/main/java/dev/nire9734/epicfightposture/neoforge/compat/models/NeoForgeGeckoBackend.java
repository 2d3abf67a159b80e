/*
 * Builds an Epic Fight rig from a GeckoLib entity renderer and renders Gecko layers and armor
 * against it. inspect bakes a humanoid mesh and descriptor from the renderer's baked model under
 * RuntimeMeshOwnership and wraps them in a NeoForgePreparedRig tagged "geckolib", or returns null.
 * renderAttachments runs the layer bridge inside armor-replay and skinned-armor frame scopes.
 * armPostRenderTorso and clearArmorCaches arm and discard the per-thread chest override held by
 * NeoForgeGeckoPostRenderMatrixOverride.
 */
package dev.nire9734.epicfightposture.neoforge.compat.models;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.compat.humanoid.client.GeckoHumanoidMeshAdapter;
import dev.nire9734.epicfightposture.compat.humanoid.client.RuntimeMeshOwnership;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;
import dev.nire9734.epicfightposture.neoforge.client.NeoForgePreparedRig;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeLightweightHumanoidPatch;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

import yesman.epicfight.api.asset.SelfAccessor;

public final class NeoForgeGeckoBackend {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static NeoForgePreparedRig inspect(EntityType<?> type, EntityRenderer<?> source) {
        if (!(source instanceof GeoEntityRenderer<?> geo)) {
            return null;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null) {
            return null;
        }
        try {
            GeoModel<?> model = geo.getGeoModel();
            if (model == null) {
                return null;
            }
            // No entity exists at inspection time, so the model resource is requested with a null
            // animatable; if that throws, the catch below turns it into a null rig.
            ResourceLocation location = model.getModelResource(null);
            if (location == null) {
                return null;
            }
            BakedGeoModel baked = model.getBakedModel(location);
            if (baked == null || baked.topLevelBones() == null || baked.topLevelBones().isEmpty()) {
                return null;
            }
            // The key's second part joins model class and location, e.g.
            // "com.example.KnightModel|mod:geo/knight.geo.json", so one model class serving
            // different files yields distinct keys.
            GeckoHumanoidMeshAdapter.Result result = RuntimeMeshOwnership.callOwned(
                    () -> GeckoHumanoidMeshAdapter.analyseAndBake(
                            baked,
                            new SkeletonKey(id.toString(),
                                    model.getClass().getName() + '|' + location),
                            GeckoBindPoseTransforms.OPERATIONS));
            // A missing descriptor or mesh rejects even when supported is true, since both are
            // used to build the rig below.
            if (!result.supported() || result.descriptor() == null || result.mesh() == null) {
                LOGGER.debug("EFPI NeoForge Gecko humanoid rejected {}: {}", id, result.reason());
                return null;
            }
            LOGGER.debug("EFPI NeoForge Gecko humanoid accepted {}: confidence={}, virtualJoints={}",
                    id, result.descriptor().quality().overallConfidence(),
                    result.descriptor().quality().virtualJointCount());
            // For example, entity mod:knight becomes runtime_gecko/mod/knight under this mod's
            // namespace, which keeps ids from different source namespaces apart.
            ResourceLocation meshId = ResourceLocation.fromNamespaceAndPath(
                    "epicfight_posture_integration",
                    "runtime_gecko/" + id.getNamespace() + '/' + id.getPath());
            return new NeoForgePreparedRig(
                    SelfAccessor.create(meshId, result.mesh()),
                    result.descriptor(),
                    "geckolib");
        } catch (RuntimeException | LinkageError exception) {
            // LinkageError is caught too, so a GeckoLib class or method mismatch ends in a debug
            // log and a null rig instead of a crash.
            LOGGER.debug("EFPI NeoForge Gecko humanoid inspection failed for {}", id, exception);
            return null;
        }
    }

    public static void renderAttachments(
            LivingEntity entity,
            NeoForgeLightweightHumanoidPatch<LivingEntity> patch,
            EntityRenderer<LivingEntity> renderer,
            MultiBufferSource buffers,
            PoseStack stack,
            int light,
            int overlay,
            float partialTicks,
            HumanoidSkeletonDescriptor skeleton) {
        // Resources close in reverse order even if the bridge throws: the pose frame first, then
        // the armor replay scope. The layers therefore render while both are open.
        try (var ignoredArmor = NeoForgeSpecialRenderHooks.beginGeckoArmorReplay();
                var ignoredPose = NeoForgeGeckoArmorSkinnedMeshBridge.openFrame(
                entity,
                patch.getArmature(),
                skeleton,
                stack)) {
            NeoForgeGeckoAttachmentBridge.syncAndRenderLayers(
                    entity,
                    patch,
                    renderer,
                    buffers,
                    stack,
                    light,
                    overlay,
                    partialTicks);
        }
    }

    /**
     * Drops the skinned-armor cache and any torso override still pending on the calling thread.
     */
    public static void clearArmorCaches() {
        NeoForgeGeckoArmorSkinnedMeshBridge.clearCache();
        NeoForgeGeckoPostRenderMatrixOverride.clear();
    }

    /**
     * Arms a one-shot post-render matrix override for the chest bone of a Gecko body.
     */
    public static void armPostRenderTorso(
            LivingEntity entity,
            NeoForgeLightweightHumanoidPatch<LivingEntity> patch,
            EntityRenderer<LivingEntity> sourceRenderer) {
        NeoForgeGeckoPostRenderMatrixOverride.armTorsoFromEpicFight(
                entity,
                patch,
                sourceRenderer);
    }

    private NeoForgeGeckoBackend() {}
}
