/*
 * Decides for each entity type whether a living renderer's model can be baked into a humanoid rig,
 * and later registers a patched renderer for the accepted types. inspect bakes the model through
 * ModelPartHumanoidMeshAdapter and wraps the resulting mesh in a self-contained asset accessor. It
 * also stores the attachment plan in a static map keyed by entity type, which addPatchedRenderer
 * reads back. Both methods lock the single instance, and inspect must accept a type before
 * addPatchedRenderer runs for it, or the renderer gets null attachments.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.asset.SelfAccessor;
import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;
import yesman.epicfight.api.client.model.SkinnedMesh;

/**
 * Humanoid render backend for living renderers whose model is a HierarchicalModel.
 * The ModelPart cubes are baked into a role-weighted runtime mesh, and the entity
 * gets a client-only patched renderer using that mesh and its attachment parts.
 */
public final class ModelPartHumanoidClientCompat implements HumanoidRenderBackend {
    public static final ModelPartHumanoidClientCompat INSTANCE = new ModelPartHumanoidClientCompat();

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Written by inspect and read by addPatchedRenderer; guarded by the synchronized methods of
     * the single instance.
     */
    private static final Map<EntityType<?>, ModelPartAttachmentPlan> ATTACHMENTS = new HashMap<>();

    private ModelPartHumanoidClientCompat() {
    }

    @Override
    public String id() {
        return "modelpart";
    }

    @Override
    public synchronized Inspection inspect(EntityType<?> type, EntityRenderer<?> renderer) {
        // Clears any plan from an earlier inspection first, so a type that is now unmatched or
        // rejected keeps no stale attachments.
        ATTACHMENTS.remove(type);
        // Only living renderers whose m_7200_ value is a HierarchicalModel are considered;
        // anything else is reported as unmatched rather than rejected.
        if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)
                || !(livingRenderer.m_7200_() instanceof HierarchicalModel<?> model)) {
            return Inspection.unmatched();
        }

        ResourceLocation id = EntityType.m_20613_(type);
        if (id == null) {
            return Inspection.rejected();
        }

        try {
            SkeletonKey key = new SkeletonKey(id.toString(), model.getClass().getName());
            ModelPartHumanoidMeshAdapter.Result result = RuntimeMeshOwnership.callOwned(
                    () -> ModelPartHumanoidMeshAdapter.analyseAndBake(model, key));
            // A missing descriptor or mesh counts as a rejection; the adapter's reason goes only
            // to the debug log.
            if (!result.supported() || result.descriptor() == null || result.mesh() == null) {
                LOGGER.debug("EFPI ModelPart humanoid rejected {}: {}", id, result.reason());
                return Inspection.rejected();
            }
            HumanoidSkeletonDescriptor descriptor = result.descriptor();
            // The mesh id sits under this mod's namespace and joins the two strings of the entity
            // id with a slash, so each entity type gets its own runtime mesh id.
            ResourceLocation meshId = new ResourceLocation(
                    "epicfight_posture_integration",
                    "runtime_modelpart/" + id.m_135827_() + "/" + id.m_135815_());
            SkinnedMesh runtimeMesh = result.mesh();
            AssetAccessor<SkinnedMesh> mesh = SelfAccessor.create(meshId, runtimeMesh);
            // Stored only after every check has passed, so the map holds plans for accepted types
            // alone.
            ATTACHMENTS.put(type, result.attachments());
            LOGGER.debug("EFPI ModelPart humanoid accepted {}: height={}, shoulderWidth={}, armL={}/{}, armR={}/{}, virtualJoints={}, confidence={}, attachmentParts={}",
                    id, descriptor.metrics().totalHeight(), descriptor.metrics().shoulderWidth(),
                    descriptor.metrics().upperArmLeft(), descriptor.metrics().lowerArmLeft(),
                    descriptor.metrics().upperArmRight(), descriptor.metrics().lowerArmRight(),
                    descriptor.quality().virtualJointCount(), descriptor.quality().overallConfidence(),
                    result.attachments().entries().size());
            return Inspection.supported(new PreparedHumanoidModel(
                    id(), type, id, mesh, Optional.of(descriptor)));
        } catch (Throwable throwable) {
            LOGGER.debug("EFPI ModelPart humanoid inspection failed for {}: {}",
                    id, throwable.toString());
            return Inspection.rejected();
        }
    }

    @Override
    public synchronized void addPatchedRenderer(
            PatchedRenderersEvent.Add event, PreparedHumanoidModel prepared) {
        // Null if inspect did not accept this type beforehand; the renderer is then built without
        // an attachment plan.
        ModelPartAttachmentPlan attachments = ATTACHMENTS.get(prepared.entityType());
        HumanoidSkeletonDescriptor descriptor = prepared.skeleton().orElse(null);
        // The factory captures the plan and descriptor read here, so a later inspection does not
        // change renderers made from this registration.
        event.addPatchedEntityRenderer(prepared.entityType(), type ->
                new SpecialStateLionfishRenderer(
                        prepared.mesh(), event.getContext(), attachments, descriptor));
    }
}
