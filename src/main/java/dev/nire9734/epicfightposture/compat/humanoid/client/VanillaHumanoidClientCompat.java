/*
 * Runs on the client when Epic Fight fires its patched-renderer add event. It wires the client
 * hooks, resets the backend registry and caches, and scans the vanilla renderer map for candidate
 * types. Vanilla humanoids, vanilla spiders and backend-handled extended humanoids are then
 * registered one group after another. A type already patched by some other source is skipped
 * unless VanillaHumanoidCompat reports it as registered by this mod. Only the types whose renderer
 * install succeeded are pushed back into VanillaHumanoidCompat and the discovery report, so
 * runtime compatibility follows what was actually installed. The handler ends by logging a
 * per-backend count.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.client.ClientPostureStore;
import dev.nire9734.epicfightposture.compat.humanoid.HumanoidDiscoveryClientBridge;
import dev.nire9734.epicfightposture.compat.humanoid.HumanoidRenderState;
import dev.nire9734.epicfightposture.compat.humanoid.VanillaHumanoidCompat;
import dev.nire9734.epicfightposture.compat.spider.client.SpecialStateSpiderRenderer;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.asset.SelfAccessor;
import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.transformer.HumanoidModelBaker;
import yesman.epicfight.world.capabilities.provider.EntityPatchProvider;

@Mod.EventBusSubscriber(modid = "epicfight_posture_integration", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VanillaHumanoidClientCompat {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The order matters: registries and caches are reset before the scan, and the verified sets
     * feed reconcile, cache replacement and the report in that sequence.
     */
    @SubscribeEvent
    public static void onAddPatchedRenderers(PatchedRenderersEvent.Add event) {
        HumanoidDiscoveryClientBridge.install(HumanoidClientDiscovery::handleServerRequest);
        // The resolver reports true only when the posture store has an entry for the id/uuid pair
        // and that entry is marked broken; a missing entry counts as not broken.
        HumanoidRenderState.installClientResolver((entityId, uuid) -> {
            ClientPostureStore.Entry state = ClientPostureStore.get(entityId, uuid);
            return state != null && state.broken;
        });
        // Clearing first means a repeated event rebuilds the backend list rather than adding
        // duplicates. The ModelPart backend is always registered, and the Gecko and LionfishAPI
        // backends are added only when their mods are loaded.
        HumanoidBackendRegistry.clear();
        HumanoidBackendRegistry.register(ModelPartHumanoidClientCompat.INSTANCE);
        if (ModList.get().isLoaded("geckolib")) {
            GeckoArmorSkinnedMeshBridge.clearCache();
            SpecialStateGeckoRenderer.clearFallbackCache();
            HumanoidBackendRegistry.register(GeckoHumanoidClientCompat.INSTANCE);
        }
        if (ModList.get().isLoaded("lionfishapi")) {
            HumanoidBackendRegistry.register(LionfishHumanoidClientCompat.INSTANCE);
        }
        LayerPoseOverrideContext.clearCache();
        LionfishSecondaryModelLayerBridge.clearCache();

        HumanoidClientDiscovery.ScanSnapshot scan = HumanoidClientDiscovery.scan(event.getContext().m_174022_().f_114362_);
        // A mutable copy of the types patched before this pass, used only for the skip check
        // below.
        Set<EntityType<?>> alreadyPatched = new java.util.HashSet<>(EntityPatchProvider.getPatchedEntities());

        Set<EntityType<?>> verifiedVanilla = registerVanillaHumanoids(event, scan, alreadyPatched);
        Set<EntityType<?>> verifiedSpider = registerVanillaSpiders(event, scan, alreadyPatched);
        Set<EntityType<?>> verifiedPreparedHumanoids =
                HumanoidBackendRegistry.registerRenderers(event, scan.extendedHumanoidTypes());

        Set<ResourceLocation> verifiedVanillaIds = idsOf(verifiedVanilla);
        Set<ResourceLocation> verifiedPreparedIds = idsOf(verifiedPreparedHumanoids);
        Set<ResourceLocation> verifiedSpiderIds = idsOf(verifiedSpider);
        // Union of all three id groups; this is what reconciliation treats as installed.
        Set<ResourceLocation> verifiedAll = new java.util.HashSet<>(verifiedVanillaIds);
        verifiedAll.addAll(verifiedPreparedIds);
        verifiedAll.addAll(verifiedSpiderIds);
        // Align runtime compatibility with the renderers actually installed in this pass.
        VanillaHumanoidCompat.reconcileClientRuntimeCompatibility(verifiedAll);
        VanillaHumanoidCompat.replaceDetectedCache(verifiedVanillaIds, verifiedPreparedIds, verifiedSpiderIds);
        // The report keeps the scan's inspected list but replaces every verified set with those
        // that actually got a renderer in this pass.
        HumanoidClientDiscovery.updateServerReportSnapshot(new HumanoidClientDiscovery.ScanSnapshot(
                scan.inspected(), verifiedVanillaIds, verifiedPreparedIds, verifiedSpiderIds,
                verifiedVanilla, verifiedPreparedHumanoids, verifiedSpider));

        // Insertion order fixes the log order as vanilla, then each backend, then spider. For
        // example, 3 vanilla and 2 spider types with one backend at 4 give "7 target(s)
        // {vanilla=3, <backend>=4, spider=2}".
        Map<String, Integer> summary = new java.util.LinkedHashMap<>();
        if (!verifiedVanilla.isEmpty()) {
            summary.put("vanilla", verifiedVanilla.size());
        }
        for (Map.Entry<String, Integer> entry : HumanoidBackendRegistry.lastVerifiedByBackend().entrySet()) {
            summary.put(entry.getKey(), entry.getValue());
        }
        if (!verifiedSpider.isEmpty()) {
            summary.put("spider", verifiedSpider.size());
        }
        // The total adds the id-set sizes, which can be smaller than the type-set sizes because
        // idsOf drops types without an id.
        LOGGER.info("EFPI compatibility: {} target(s) {}", verifiedVanillaIds.size()
                + verifiedPreparedIds.size() + verifiedSpiderIds.size(), summary);
    }

    /**
     * Each type must pass, in order: a non-null id, the foreign-patch check, mesh baking, runtime
     * registration when it is not already ours, and a guarded renderer install. The result is an
     * immutable copy.
     */
    private static Set<EntityType<?>> registerVanillaHumanoids(
            PatchedRenderersEvent.Add event,
            HumanoidClientDiscovery.ScanSnapshot scan,
            Set<EntityType<?>> alreadyPatched) {
        Set<EntityType<?>> verified = new java.util.HashSet<>();
        for (EntityType<?> entityType : scan.vanillaHumanoidTypes()) {
            ResourceLocation entityId = EntityType.m_20613_(entityType);
            if (entityId == null) {
                continue;
            }

            // A type this mod registered on an earlier pass may be re-registered even though it
            // now shows up as already patched.
            boolean oursAlready = VanillaHumanoidCompat.isRegisteredByEfpi(entityId);
            if (alreadyPatched.contains(entityType) && !oursAlready) {
                continue;
            }

            // Baking runs before registration, so a type whose model cannot be baked is rejected
            // and never registered as discovered.
            AssetAccessor<SkinnedMesh> runtimeMesh = bakeRuntimeMesh(event, entityType, entityId);
            if (runtimeMesh == null) {
                VanillaHumanoidCompat.rejectRuntimeCompatibility(entityType);
                continue;
            }

            if (!oursAlready && !VanillaHumanoidCompat.registerDiscoveredAtRuntime(
                    entityType, VanillaHumanoidCompat.CompatibilityKind.VANILLA_HUMANOID)) {
                continue;
            }
            // A false return from install leaves the type out of the verified set. The supplied
            // lambdas reject runtime compatibility and log the throwable.
            if (!RendererRegistrationGuard.install(
                    () -> event.addPatchedEntityRenderer(entityType, type ->
                            new SpecialStateHumanoidRenderer(event.getContext(), type, runtimeMesh)),
                    () -> VanillaHumanoidCompat.rejectRuntimeCompatibility(entityType),
                    t -> LOGGER.warn("EFPI could not install vanilla humanoid renderer for {}",
                            entityId, t))) {
                continue;
            }
            verified.add(entityType);
        }
        return Set.copyOf(verified);
    }

    /**
     * Same gating as the humanoid path except that no mesh is baked, because the spider renderer
     * is built from the context and type alone.
     */
    private static Set<EntityType<?>> registerVanillaSpiders(
            PatchedRenderersEvent.Add event,
            HumanoidClientDiscovery.ScanSnapshot scan,
            Set<EntityType<?>> alreadyPatched) {
        Set<EntityType<?>> verified = new java.util.HashSet<>();
        for (EntityType<?> entityType : scan.vanillaSpiderTypes()) {
            ResourceLocation entityId = EntityType.m_20613_(entityType);
            if (entityId == null) {
                continue;
            }
            boolean oursAlready = VanillaHumanoidCompat.isRegisteredByEfpi(entityId);
            if (alreadyPatched.contains(entityType) && !oursAlready) {
                continue;
            }
            if (!oursAlready && !VanillaHumanoidCompat.registerDiscoveredAtRuntime(
                    entityType, VanillaHumanoidCompat.CompatibilityKind.VANILLA_SPIDER)) {
                continue;
            }
            if (!RendererRegistrationGuard.install(
                    () -> event.addPatchedEntityRenderer(entityType, type ->
                            new SpecialStateSpiderRenderer(event.getContext(), type)),
                    () -> VanillaHumanoidCompat.rejectRuntimeCompatibility(entityType),
                    t -> LOGGER.warn("EFPI could not install vanilla spider renderer for {}",
                            entityId, t))) {
                continue;
            }
            verified.add(entityType);
        }
        return Set.copyOf(verified);
    }

    /**
     * Returns null, never throwing, when the renderer is not a LivingEntityRenderer, when its
     * m_7200_ model is not a HumanoidModel, when the transform yields null, or when anything
     * throws. The caller turns that null into a rejection.
     */
    private static AssetAccessor<SkinnedMesh> bakeRuntimeMesh(
            PatchedRenderersEvent.Add event,
            EntityType<?> entityType,
            ResourceLocation entityId) {
        try {
            // The renderer is looked up again in the same map the scan read, which catches a
            // renderer or model that changed between scan and preparation.
            Object sourceRenderer = event.getContext().m_174022_().f_114362_.get(entityType);
            if (!(sourceRenderer instanceof LivingEntityRenderer<?, ?> livingRenderer)
                    || !(livingRenderer.m_7200_() instanceof HumanoidModel<?> humanoidModel)) {
                LOGGER.debug("EFPI HumanoidModel target {} changed renderer/model before preparation; skipping automatic compatibility", entityId);
                return null;
            }
            // The transform runs through RuntimeMeshOwnership.callOwned rather than being called
            // directly.
            SkinnedMesh baked = RuntimeMeshOwnership.callOwned(
                    () -> HumanoidModelBaker.VANILLA_TRANSFORMER.transformArmorModel(humanoidModel));
            if (baked == null) {
                LOGGER.debug("EFPI could not transform HumanoidModel for {}; skipping automatic compatibility", entityId);
                return null;
            }
            // The mesh id nests both parts of the entity id under runtime_humanoid, so each entity
            // type gets its own id.
            ResourceLocation runtimeMeshId = new ResourceLocation(
                    "epicfight_posture_integration",
                    "runtime_humanoid/" + entityId.m_135827_() + "/" + entityId.m_135815_());
            return SelfAccessor.create(runtimeMeshId, baked);
        } catch (Throwable t) {
            LOGGER.debug("EFPI failed to prepare HumanoidModel runtime mesh for {}; skipping automatic compatibility",
                    entityId, t);
            return null;
        }
    }

    /**
     * Types whose id lookup returns null are dropped, and the result is an immutable copy.
     */
    private static Set<ResourceLocation> idsOf(Set<EntityType<?>> types) {
        Set<ResourceLocation> ids = new java.util.HashSet<>();
        for (EntityType<?> type : types) {
            ResourceLocation id = EntityType.m_20613_(type);
            if (id != null) {
                ids.add(id);
            }
        }
        return Set.copyOf(ids);
    }

    /**
     * Private constructor; the class is only a holder for static event handlers.
     */
    private VanillaHumanoidClientCompat() {
    }
}
