/*
 * Handles entities whose living renderer uses a Lionfish AdvancedEntityModel. inspect analyses
 * that model into a humanoid descriptor and baked mesh under RuntimeMeshOwnership. It admits the
 * rig only when NeoForgeLionfishAdmission accepts its confidence, and returns a
 * NeoForgePreparedRig tagged "lionfish" or null. renderLayers replays the renderer's layers
 * against the armature and mesh through NeoForgeLivingRenderLayerBridge. clearLayerCaches resets
 * the shared secondary-layer and pose-override caches.
 */
package dev.nire9734.epicfightposture.neoforge.compat.models;

import com.github.L_Ender.lionfishapi.client.model.tools.AdvancedEntityModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.compat.humanoid.client.LayerPoseOverrideContext;
import dev.nire9734.epicfightposture.compat.humanoid.client.LionfishHumanoidMeshAdapter;
import dev.nire9734.epicfightposture.compat.humanoid.client.LionfishSecondaryModelLayerBridge;
import dev.nire9734.epicfightposture.compat.humanoid.client.RuntimeMeshOwnership;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;
import dev.nire9734.epicfightposture.neoforge.client.NeoForgePreparedRig;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

import yesman.epicfight.api.asset.SelfAccessor;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;

public final class NeoForgeLionfishBackend {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static void renderLayers(
            LivingEntity mob,
            EntityRenderer<LivingEntity> source,
            MultiBufferSource buffer,
            PoseStack pose,
            int light,
            float partialTicks,
            Armature armature,
            SkinnedMesh mesh,
            HumanoidSkeletonDescriptor skeleton) {
        // Other renderers are ignored here, so callers can invoke this for any entity; the bridge
        // then checks the renderer's layers itself.
        if (source instanceof LivingEntityRenderer<?, ?> livingRenderer
                && livingRenderer.getModel() instanceof AdvancedEntityModel) {
            NeoForgeLivingRenderLayerBridge.replay(
                    mob,
                    source,
                    buffer,
                    pose,
                    light,
                    partialTicks,
                    armature,
                    mesh,
                    skeleton);
        }
    }

    /**
     * Clears both shared helpers' caches; this class keeps no state of its own.
     */
    public static void clearLayerCaches() {
        LionfishSecondaryModelLayerBridge.clearCache();
        LayerPoseOverrideContext.clearCache();
    }

    public static NeoForgePreparedRig inspect(EntityType<?> type, EntityRenderer<?> source) {
        if (!(source instanceof LivingEntityRenderer<?, ?> living)
                || !(living.getModel() instanceof AdvancedEntityModel<?> model)) {
            return null;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null) {
            return null;
        }
        try {
            // The key is the entity id plus model class name, with no model location, so one model
            // class per entity type yields one key.
            LionfishHumanoidMeshAdapter.Result result = RuntimeMeshOwnership.callOwned(
                    () -> LionfishHumanoidMeshAdapter.analyseAndBake(
                    model,
                    new SkeletonKey(id.toString(), model.getClass().getName())));
            if (!result.supported() || result.descriptor() == null || result.mesh() == null) {
                LOGGER.debug("EFPI NeoForge Lionfish rejected {} by shared model analysis: {}",
                        id, result.reason());
                return null;
            }
            float confidence = result.descriptor().quality().overallConfidence();
            // The three flags are passed as true because the check above has already returned on
            // each of those failures, so only confidence decides here: 0.8 passes, while NaN, -0.1
            // or 1.2 are rejected.
            if (!NeoForgeLionfishAdmission.accepts(true, true, true, confidence)) {
                LOGGER.debug("EFPI NeoForge Lionfish rejected {}: invalid rig confidence {}",
                        id, confidence);
                return null;
            }
            LOGGER.debug("EFPI NeoForge Lionfish accepted {}: confidence={}, virtualJoints={}",
                    id, confidence, result.descriptor().quality().virtualJointCount());
            // For example, mod:serpent yields runtime_lionfish/mod/serpent in this mod's
            // namespace.
            ResourceLocation meshId = ResourceLocation.fromNamespaceAndPath(
                    "epicfight_posture_integration",
                    "runtime_lionfish/" + id.getNamespace() + '/' + id.getPath());
            return new NeoForgePreparedRig(
                    SelfAccessor.create(meshId, result.mesh()),
                    result.descriptor(),
                    "lionfish");
        } catch (RuntimeException | LinkageError exception) {
            // exception.toString() fills the placeholder and the trailing exception is logged as
            // the throwable, so the cause appears inline and with its stack trace.
            LOGGER.debug("EFPI NeoForge Lionfish failed to inspect {}: {}", id, exception.toString(), exception);
            return null;
        }
    }

    private NeoForgeLionfishBackend() {}
}
