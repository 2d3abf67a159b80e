/*
 * Finds entities whose living renderer uses a Lionfish AdvancedEntityModel, bakes a runtime
 * skinned mesh and humanoid skeleton descriptor from that model, and later registers a patched
 * renderer built from the result. inspect returns unmatched when the renderer or model is not of
 * this kind, and rejected when it is but has no registry id, the adapter declines it, or anything
 * throws. On success it wraps the mesh and descriptor in a PreparedHumanoidModel, which
 * addPatchedRenderer then consumes. The single shared instance holds no state beyond its logger.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.github.L_Ender.lionfishapi.client.model.tools.AdvancedEntityModel;
import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;

import java.util.Optional;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.asset.SelfAccessor;
import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;
import yesman.epicfight.api.client.model.SkinnedMesh;

public final class LionfishHumanoidClientCompat implements HumanoidRenderBackend {
    /**
     * Sole instance; the private constructor stops any others being made.
     */
    public static final LionfishHumanoidClientCompat INSTANCE = new LionfishHumanoidClientCompat();

    private static final Logger LOGGER = LogUtils.getLogger();

    private LionfishHumanoidClientCompat() {
    }

    @Override
    public String id() {
        return "lionfish";
    }

    @Override
    public Inspection inspect(EntityType<?> entityType, EntityRenderer<?> renderer) {
        if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) {
            return Inspection.unmatched();
        }

        Object model = livingRenderer.m_7200_();
        // Anything other than a Lionfish AdvancedEntityModel means this backend does not apply,
        // hence unmatched rather than rejected.
        if (!(model instanceof AdvancedEntityModel<?> advancedModel)) {
            return Inspection.unmatched();
        }

        ResourceLocation entityId = EntityType.m_20613_(entityType);
        if (entityId == null) {
            return Inspection.rejected();
        }

        try {
            // The key pairs the entity id with the model class name, so two entity types sharing
            // one model class still get distinct keys.
            SkeletonKey key = new SkeletonKey(entityId.toString(), advancedModel.getClass().getName());
            var result = RuntimeMeshOwnership.callOwned(() -> LionfishHumanoidMeshAdapter.analyseAndBake(advancedModel, key));
            // All three checks must pass: a result marked supported but lacking a descriptor or
            // mesh is still rejected.
            if (!result.supported() || result.descriptor() == null || result.mesh() == null) {
                LOGGER.debug("EFPI Lionfish humanoid resolver rejected {}: {}", entityId, result.reason());
                return Inspection.rejected();
            }

            HumanoidSkeletonDescriptor descriptor = result.descriptor();
            // Example: entity id examplemod:golem yields
            // epicfight_posture_integration:runtime_lionfish/examplemod/golem, one mesh id per
            // entity type.
            ResourceLocation runtimeMeshId = new ResourceLocation(
                    "epicfight_posture_integration",
                    "runtime_lionfish/" + entityId.m_135827_() + "/" + entityId.m_135815_());
            AssetAccessor<SkinnedMesh> mesh = SelfAccessor.create(runtimeMeshId, result.mesh());

            LOGGER.debug(
                    "EFPI Lionfish humanoid accepted {}: height={}, shoulderWidth={}, armL={}/{}, armR={}/{}, virtualJoints={}, confidence={}",
                    entityId,
                    descriptor.metrics().totalHeight(),
                    descriptor.metrics().shoulderWidth(),
                    descriptor.metrics().upperArmLeft(),
                    descriptor.metrics().lowerArmLeft(),
                    descriptor.metrics().upperArmRight(),
                    descriptor.metrics().lowerArmRight(),
                    descriptor.quality().virtualJointCount(),
                    descriptor.quality().overallConfidence());

            return Inspection.supported(new PreparedHumanoidModel(
                    this.id(),
                    entityType,
                    entityId,
                    mesh,
                    Optional.of(descriptor)));
        } catch (Throwable throwable) {
            LOGGER.debug("EFPI could not inspect Lionfish humanoid model for {}; skipping automatic compatibility",
                    entityId, throwable);
            return Inspection.rejected();
        }
    }

    @Override
    public void addPatchedRenderer(PatchedRenderersEvent.Add event, PreparedHumanoidModel prepared) {
        // A prepared model without a skeleton passes a null descriptor straight to the renderer.
        HumanoidSkeletonDescriptor descriptor = prepared.skeleton().orElse(null);
        event.addPatchedEntityRenderer(
                prepared.entityType(),
                type -> new SpecialStateLionfishRenderer(prepared.mesh(), event.getContext(), null, descriptor));
    }
}
