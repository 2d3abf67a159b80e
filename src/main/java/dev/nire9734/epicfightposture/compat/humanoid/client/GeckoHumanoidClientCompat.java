/*
 * Decides whether a Gecko-rendered entity type can use the shared Epic Fight humanoid rig and, if
 * so, prepares its runtime mesh and renderer. inspect checks that the source renderer is a
 * GeoEntityRenderer. It then resolves a model location without a live entity, fetches the baked
 * bind model and hands it to GeckoHumanoidMeshAdapter to build a skeleton descriptor and a skinned
 * mesh. A non-Gecko renderer comes back unmatched, and every later failure, whether thrown or
 * returned, comes back rejected. addPatchedRenderer then takes an accepted PreparedHumanoidModel
 * and registers its renderer factory.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;

import java.util.Optional;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.asset.SelfAccessor;
import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;
import yesman.epicfight.api.client.model.SkinnedMesh;

/**
 * GeckoLib humanoid compatibility. It resolves a baked bind model through the
 * descriptor/retarget pipeline, then renders through the shared Epic Fight rig.
 */
public final class GeckoHumanoidClientCompat implements HumanoidRenderBackend
{
    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final GeckoHumanoidClientCompat INSTANCE = new GeckoHumanoidClientCompat();
    private static final Logger LOGGER = LogUtils.getLogger();

    private GeckoHumanoidClientCompat() {}

    @Override
    public String id()
    {
        // Backend id stored into each PreparedHumanoidModel this backend accepts.
        return "geckolib";
    }

    @Override
    public Inspection inspect(EntityType<?> entityType, EntityRenderer<?> sourceRenderer)
    {
        // Unmatched, not rejected: here the renderer is simply not a Gecko one, whereas every
        // later exit means a Gecko renderer that could not be prepared.
        if (!(sourceRenderer instanceof GeoEntityRenderer<?> geoRenderer))
        {
            return Inspection.unmatched();
        }

        ResourceLocation entityId = EntityType.m_20613_(entityType);
        // A type with no id cannot name its runtime mesh, so it is rejected.
        if (entityId == null)
        {
            return Inspection.rejected();
        }

        try
        {
            GeoModel<?> geoModel = geoRenderer.getGeoModel();
            if (geoModel == null)
            {
                LOGGER.debug("EFPI Gecko humanoid skipped {} because the renderer has no GeoModel", entityId);
                return Inspection.rejected();
            }

            ResourceLocation modelLocation = resolveStaticModelLocation(geoModel, entityId);
            if (modelLocation == null)
            {
                return Inspection.rejected();
            }

            BakedGeoModel bakedModel = geoModel.getBakedModel(modelLocation);
            if (bakedModel == null)
            {
                LOGGER.debug("EFPI Gecko humanoid skipped {} because model {} did not resolve a baked bind model",
                        entityId, modelLocation);
                return Inspection.rejected();
            }

            // The key joins the entity id with the model class name and the model location,
            // separated by a bar, so one model file used by two GeoModel classes gives two
            // distinct keys.
            SkeletonKey key = new SkeletonKey(entityId.toString(),
                    geoModel.getClass().getName() + "|" + modelLocation);
            GeckoHumanoidMeshAdapter.Result result = RuntimeMeshOwnership.callOwned(
                    () -> GeckoHumanoidMeshAdapter.analyseAndBake(bakedModel, key));
            // The supported flag is not enough on its own: a missing descriptor or mesh also
            // rejects, so the prepared model built below never holds nulls for them.
            if (!result.supported() || result.descriptor() == null || result.mesh() == null)
            {
                LOGGER.debug("EFPI Gecko humanoid rejected {}: {}", entityId, result.reason());
                return Inspection.rejected();
            }

            HumanoidSkeletonDescriptor descriptor = result.descriptor();
            // Puts both parts of the entity id into the path, so each entity type gets its own
            // mesh id under the mod's namespace.
            ResourceLocation runtimeMeshId = new ResourceLocation("epicfight_posture_integration",
                    "runtime_gecko/" + entityId.m_135827_() + "/" + entityId.m_135815_());
            AssetAccessor<SkinnedMesh> mesh = (AssetAccessor<SkinnedMesh>) SelfAccessor.create(runtimeMeshId, result.mesh());
            LOGGER.debug("EFPI Gecko humanoid accepted {} via shared pipeline: height={}, shoulderWidth={}, virtualJoints={}, confidence={}",
                    entityId,
                    descriptor.metrics().totalHeight(),
                    descriptor.metrics().shoulderWidth(),
                    descriptor.quality().virtualJointCount(),
                    descriptor.quality().overallConfidence());
            return Inspection.supported(new PreparedHumanoidModel(id(), entityType, entityId, mesh, Optional.of(descriptor)));
        }
        catch (Throwable t)
        {
            // Any Throwable, including errors raised during the bake, becomes a debug log and a
            // rejection instead of propagating out of inspect.
            LOGGER.debug("EFPI Gecko humanoid inspection failed for {}; skipping automatic compatibility", entityId, t);
            return Inspection.rejected();
        }
    }

    /**
     * Resolves the model resource without a live entity. Models whose getter
     * needs a live entity are skipped.
     */
    private static ResourceLocation resolveStaticModelLocation(GeoModel<?> geoModel, ResourceLocation entityId)
    {
        try
        {
            // Passes null where the entity would go; a getter that reads it throws, and the catch
            // below turns that into a skip.
            ResourceLocation modelLocation = geoModel.getModelResource(null);
            if (modelLocation == null)
            {
                LOGGER.debug("EFPI Gecko humanoid skipped {} because {} returned no model resource without a live entity",
                        entityId, geoModel.getClass().getName());
            }
            return modelLocation;
        }
        catch (Throwable t)
        {
            LOGGER.debug("EFPI Gecko humanoid skipped {} because {} requires a live entity to resolve its model resource ({})",
                    entityId, geoModel.getClass().getName(), t.getClass().getSimpleName());
            return null;
        }
    }

    @Override
    public void addPatchedRenderer(PatchedRenderersEvent.Add event, PreparedHumanoidModel prepared)
    {
        // The factory ignores its type argument and builds each renderer from the prepared mesh
        // and descriptor, passing null when the prepared model has no skeleton.
        event.addPatchedEntityRenderer(prepared.entityType(), type -> new SpecialStateGeckoRenderer(
                prepared.mesh(),
                prepared.skeleton().orElse(null),
                event.getContext()));
    }
}
