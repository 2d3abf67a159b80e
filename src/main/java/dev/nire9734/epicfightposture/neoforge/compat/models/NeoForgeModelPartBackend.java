/*
 * Builds an Epic Fight rig from a living renderer whose model is a vanilla HierarchicalModel. The
 * model's part tree is analysed under RuntimeMeshOwnership into a descriptor, a baked mesh and an
 * attachment set. An accepted result becomes a NeoForgePreparedRig tagged "modelpart" that also
 * carries those attachments; any rejection or exception yields null.
 */
package dev.nire9734.epicfightposture.neoforge.compat.models;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.compat.humanoid.client.ModelPartHumanoidMeshAdapter;
import dev.nire9734.epicfightposture.compat.humanoid.client.RuntimeMeshOwnership;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;
import dev.nire9734.epicfightposture.neoforge.client.NeoForgePreparedRig;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

import yesman.epicfight.api.asset.SelfAccessor;

public final class NeoForgeModelPartBackend {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static NeoForgePreparedRig inspect(EntityType<?> type, EntityRenderer<?> source) {
        if (!(source instanceof LivingEntityRenderer<?, ?> living)
                || !(living.getModel() instanceof HierarchicalModel<?> model)) {
            return null;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null) {
            return null;
        }
        try {
            // Keyed by entity id and model class name only, so every entity type using one model
            // class gets its own key.
            ModelPartHumanoidMeshAdapter.Result result = RuntimeMeshOwnership.callOwned(
                    () -> ModelPartHumanoidMeshAdapter.analyseAndBake(
                    model,
                    new SkeletonKey(id.toString(), model.getClass().getName())));
            // A missing descriptor or mesh rejects even when supported is true, since both feed
            // the rig below.
            if (!result.supported() || result.descriptor() == null || result.mesh() == null) {
                LOGGER.debug("EFPI NeoForge ModelPart rejected {}: {}", id, result.reason());
                return null;
            }
            // For example, mod:golem maps to runtime_modelpart/mod/golem in this mod's namespace.
            ResourceLocation meshId = ResourceLocation.fromNamespaceAndPath(
                    "epicfight_posture_integration",
                    "runtime_modelpart/" + id.getNamespace() + '/' + id.getPath());
            LOGGER.debug("EFPI NeoForge ModelPart accepted {}: confidence={}, attachments={}",
                    id, result.descriptor().quality().overallConfidence(),
                    result.attachments().entries().size());
            // Unlike the Gecko and Lionfish backends, this rig also receives the attachments, and
            // no confidence range is checked before it is accepted.
            return new NeoForgePreparedRig(
                    SelfAccessor.create(meshId, result.mesh()),
                    result.descriptor(),
                    "modelpart",
                    result.attachments());
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.debug("EFPI NeoForge ModelPart model preparation failed for {}", id, exception);
            return null;
        }
    }

    private NeoForgeModelPartBackend() {}
}
