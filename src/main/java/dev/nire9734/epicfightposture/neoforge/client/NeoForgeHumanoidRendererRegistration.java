/*
 * Hooks into Epic Fight's patched-renderer registration on the client so that non-player entities
 * get posture-compatible renderers chosen at runtime. Client setup installs a broken-posture
 * resolver and registers onAddRenderers. onAddRenderers resets renderer and compatibility state,
 * walks every renderer in a fixed order and records one coverage label per entity id.
 * registerHumanoid tries a spider renderer, then a baked vanilla humanoid mesh, then an optional
 * rigged backend. Each path registers the entity patch before the renderer and withdraws
 * compatibility if either step throws. The results go to the discovery client, a coverage report
 * and one summary log line.
 */
package dev.nire9734.epicfightposture.neoforge.client;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.client.ClientPostureStore;
import dev.nire9734.epicfightposture.compat.humanoid.client.RuntimeMeshOwnership;
import dev.nire9734.epicfightposture.compat.humanoid.runtime.epicfight.HumanoidArmatureFactory;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.neoforge.NeoForgeServerSettings;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeAutoCompatibility;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeHumanoidRenderGate;
import dev.nire9734.epicfightposture.neoforge.mixin.NeoForgeEntityRenderDispatcherAccessor;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SpiderModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.GiantMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.asset.SelfAccessor;
import yesman.epicfight.api.client.event.EpicFightClientEventHooks;
import yesman.epicfight.api.client.event.types.registry.RegisterPatchedRenderersEvent;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.transformer.HumanoidModelBaker;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.model.armature.HumanoidArmature;

@EventBusSubscriber(modid = "epicfight_posture_integration", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NeoForgeHumanoidRendererRegistration {
    private static final Logger LOGGER = LogUtils.getLogger();

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The gate asks this resolver whether an entity is broken. It answers true only when the
        // client posture store holds an entry for that id and uuid with its broken flag set, so
        // unknown entities count as not broken.
        NeoForgeHumanoidRenderGate.installClientStateResolver((id, uuid) -> {
            ClientPostureStore.Entry state = ClientPostureStore.get(id, uuid);
            return state != null && state.broken;
        });
        // Registers onAddRenderers with Epic Fight under a fixed listener name and the ordering
        // value -10_000, so it runs each time Epic Fight raises the patched-entity renderer event.
        EpicFightClientEventHooks.Registry.ADD_PATCHED_ENTITY.registerEvent(
            NeoForgeHumanoidRendererRegistration::onAddRenderers,
            "epicfight_posture_integration:humanoid_renderers",
            -10_000
        );
    }

    private static void onAddRenderers(RegisterPatchedRenderersEvent.AddEntity event) {
        // All three resets run before the settings check, so even with automatic compatibility
        // off, each reload starts from a cleared gate, backend bridge and scan.
        NeoForgeHumanoidRenderGate.startRendererReload();
        NeoForgeOptionalBackendBridge.onRendererReload();
        NeoForgeAutoCompatibility.beginClientRendererScan();
        if (!NeoForgeServerSettings.isLocalAutomaticCompatibilityEnabled()) {
            // With compatibility off, empty discovery sets and an empty coverage map are still
            // written, so the recorded result for this reload is explicitly empty.
            NeoForgeRendererDiscoveryClient.record(Set.of(), Set.of(), Set.of(), Set.of());
            NeoForgeRendererCoverage.write(Map.of());
            return;
        }
        // The accessor exposes the dispatcher's whole entity-type-to-renderer map, and every
        // non-player type in it becomes a candidate.
        var renderers = ((NeoForgeEntityRenderDispatcherAccessor) event.getContext()
            .getEntityRenderDispatcher()).efpi$getRenderers();
        // Sorting by registry id string gives the same scan order, and so the same order of
        // registrations and log lines, on every run. For example, minecraft:husk is visited before
        // minecraft:zombie.
        List<EntityType<?>> candidates = renderers.keySet().stream()
            .filter(type -> type != EntityType.PLAYER)
            .sorted(Comparator.comparing(type -> BuiltInRegistries.ENTITY_TYPE.getKey(type).toString()))
            .toList();
        // coverage gives each visited id exactly one label: excluded:*, rejected:* or
        // verified:<backend>. inspected holds ids that reached registerHumanoid, and the other
        // three sets split the verified ids by backend.
        Map<ResourceLocation, String> coverage = new HashMap<>();
        Set<ResourceLocation> inspected = new HashSet<>();
        Set<ResourceLocation> vanillaIds = new HashSet<>();
        Set<ResourceLocation> extendedIds = new HashSet<>();
        Set<ResourceLocation> spiderIds = new HashSet<>();
        for (EntityType<?> type : candidates) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (id == null) continue;
            // The config exclusion is checked before the existing-patch check, so a type that
            // matches both is labelled excluded:config.
            if (!NeoForgeAutoCompatibility.mayPrepareRenderer(type)) {
                coverage.put(id, "excluded:config");
                continue;
            }
            if (NeoForgeAutoCompatibility.isExternallyPatched(type)) {
                coverage.put(id, "excluded:existing_patch");
                continue;
            }
            EntityRenderer<?> source = renderers.get(type);
            // A renderer that is neither a LivingEntityRenderer nor possibly a Gecko renderer is
            // rejected without being counted as inspected. Gecko renderers go on toward the
            // optional backend path.
            boolean isGecko = NeoForgeOptionalBackendBridge.mightBeGeckoRenderer(source);
            if (!(source instanceof LivingEntityRenderer<?, ?>) && !isGecko) {
                coverage.put(id, "rejected:renderer_type");
                continue;
            }
            // The id is added before the attempt, so inspected counts failed attempts as well as
            // successes.
            inspected.add(id);
            RegistrationAttempt attempt = registerHumanoid(event, type);
            if (attempt.backend() != null) {
                String backend = attempt.backend();
                coverage.put(id, "verified:" + backend);
                // Any backend name other than spider or vanilla, such as one reported by a rigged
                // backend, is grouped as extended.
                if ("spider".equals(backend)) spiderIds.add(id);
                else if ("vanilla".equals(backend)) vanillaIds.add(id);
                else extendedIds.add(id);
            } else {
                // failure already carries the rejected: prefix added by
                // RegistrationAttempt.rejected.
                coverage.put(id, attempt.failure());
            }
        }
        NeoForgeRendererDiscoveryClient.record(inspected, vanillaIds, extendedIds, spiderIds);
        NeoForgeRendererCoverage.write(coverage);
        // Per-backend counts are rebuilt from the coverage labels, and the TreeMap logs them in
        // key order. For example, verified:vanilla, verified:vanilla and verified:spider give
        // {spider=1, vanilla=2}, and the first placeholder logs 3.
        Map<String, Integer> verifiedByBackend = new TreeMap<>();
        for (String outcome : coverage.values()) {
            if (outcome.startsWith("verified:")) {
                verifiedByBackend.merge(outcome.substring("verified:".length()), 1, Integer::sum);
            }
        }
        LOGGER.info(
            "EFPI NeoForge renderer scan: {} verified {} / {} inspected",
            verifiedByBackend.values().stream().mapToInt(Integer::intValue).sum(),
            verifiedByBackend,
            inspected.size()
        );
        // The disabled branch returns before this line, so a server rescan is requested only after
        // an enabled scan has written its discovery and coverage results.
        NeoForgeRendererDiscoveryClient.requestServerRescanAfterReload();
    }

    /**
     * backend is non-null exactly when registration succeeded; failure is then the placeholder
     * none. On rejection, failure is the full coverage label.
     */
    private record RegistrationAttempt(String backend, String failure) {
        static RegistrationAttempt verified(String backend) {
            return new RegistrationAttempt(backend, "none");
        }

        static RegistrationAttempt rejected(String cause) {
            return new RegistrationAttempt(null, "rejected:" + cause);
        }
    }

    /**
     * Tries the spider, vanilla humanoid and rigged backends in that order and returns on the
     * first match. stage holds the step last begun, so an unexpected exception becomes
     * rejected:<stage>. For example, a throw while baking a vanilla mesh reports
     * rejected:vanilla_mesh_bake.
     */
    private static RegistrationAttempt registerHumanoid(
        RegisterPatchedRenderersEvent.AddEntity event,
        EntityType<?> type
    ) {
        if (!NeoForgeAutoCompatibility.mayPrepareRenderer(type)) {
            return RegistrationAttempt.rejected("config");
        }
        // This check runs before any work, so a type whose slot is already taken is never patched.
        if (!rendererSlotIsFree(event, type)) return RegistrationAttempt.rejected("renderer_registration_slot");
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null) return RegistrationAttempt.rejected("entity_id_unavailable");
        String stage = "backend_preparation";
        try {
            EntityRenderer<?> sourceRenderer = ((NeoForgeEntityRenderDispatcherAccessor) event
                .getContext()
                .getEntityRenderDispatcher()).efpi$getRenderers().get(type);
            if (sourceRenderer == null) return RegistrationAttempt.rejected("renderer_type");
            // Giant is handled only while its renderer is still the vanilla GiantMobRenderer. Any
            // replacement is refused outright with unsupported_model instead of falling through to
            // the other backends.
            if (type == EntityType.GIANT && !(sourceRenderer instanceof GiantMobRenderer)) {
                LOGGER.warn("EFPI NeoForge Giant renderer changed; retaining original");
                return RegistrationAttempt.rejected("unsupported_model");
            }
            if (sourceRenderer instanceof LivingEntityRenderer<?, ?> livingRenderer) {
                // The spider check comes before the humanoid check, so a SpiderModel renderer
                // always takes the spider path.
                if (livingRenderer.getModel() instanceof SpiderModel<?>) {
                    stage = "patch_registration";
                    // The entity patch is registered before the renderer, and if the patch is
                    // refused, no renderer is added.
                    if (!NeoForgeAutoCompatibility.registerVerifiedRuntimeSpider(type)) {
                        return RegistrationAttempt.rejected("patch_registration");
                    }
                    stage = "renderer_registration";
                    try {
                        event.addPatchedEntityRenderer(
                            type,
                            unused -> new NeoForgeSpecialSpiderRenderer(event.getContext(), type)
                        );
                        // The gate marks the type verified only after addPatchedEntityRenderer has
                        // returned normally.
                        NeoForgeHumanoidRenderGate.verified(type);
                        LOGGER.info("EFPI NeoForge verified SpiderModel renderer for {}", id);
                        return RegistrationAttempt.verified("spider");
                    } catch (RuntimeException exception) {
                        // Compatibility is withdrawn here and the exception is rethrown. The outer
                        // catch then logs it and reports rejected:renderer_registration, because
                        // stage still holds that value.
                        NeoForgeAutoCompatibility.rejectRuntimeCompatibility(type);
                        throw exception;
                    }
                }
                // A living renderer whose model is neither SpiderModel nor HumanoidModel falls
                // through to the optional backend path below.
                if (livingRenderer.getModel() instanceof HumanoidModel<?> model) {
                    stage = "vanilla_mesh_bake";
                    // Raw casts are needed because the model's entity type parameter is unknown
                    // here. Baking runs inside RuntimeMeshOwnership.callOwned.
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    SkinnedMesh mesh = RuntimeMeshOwnership.callOwned(() ->
                        HumanoidModelBaker.VANILLA_TRANSFORMER.transformArmorModel((HumanoidModel) model));
                    if (mesh == null) return RegistrationAttempt.rejected("vanilla_mesh_bake");
                    // The mesh asset id follows the entity id. For example, minecraft:zombie
                    // becomes epicfight_posture_integration:runtime_biped/minecraft/zombie.
                    AssetAccessor<SkinnedMesh> asset = SelfAccessor.create(
                        ResourceLocation.fromNamespaceAndPath(
                            "epicfight_posture_integration",
                            "runtime_biped/" + id.getNamespace() + "/" + id.getPath()
                        ),
                        mesh
                    );
                    stage = "patch_registration";
                    if (!NeoForgeAutoCompatibility.registerVerifiedRuntimeHumanoid(type)) {
                        return RegistrationAttempt.rejected("patch_registration");
                    }
                    stage = "renderer_registration";
                    try {
                        event.addPatchedEntityRenderer(
                            type,
                            unused -> new NeoForgeSpecialHumanoidRenderer(event.getContext(), type, asset)
                        );
                        NeoForgeHumanoidRenderGate.verified(type);
                        LOGGER.info("EFPI NeoForge verified HumanoidModel renderer for {}", id);
                        return RegistrationAttempt.verified("vanilla");
                    } catch (RuntimeException exception) {
                        NeoForgeAutoCompatibility.rejectRuntimeCompatibility(type);
                        throw exception;
                    }
                }
            }
            stage = "backend_preparation";
            // The bridge returns either a prepared rig or a rejection reason, and the reason
            // becomes the coverage label rejected:<reason>.
            var inspection = NeoForgeOptionalBackendBridge.inspectWithReason(type, sourceRenderer);
            NeoForgePreparedRig prepared = inspection.prepared();
            if (prepared == null) return RegistrationAttempt.rejected(inspection.rejection());
            HumanoidSkeletonDescriptor skeleton = prepared.skeleton();
            stage = "armature_preparation";

            // The armature is built from the prepared skeleton together with Epic Fight's BIPED
            // armature. Its asset path and name follow the entity id: minecraft:zombie gives
            // runtime_armature/minecraft/zombie and efpi_runtime_minecraft_zombie.
            AssetAccessor<HumanoidArmature> armature = HumanoidArmatureFactory.accessor(
                ResourceLocation.fromNamespaceAndPath(
                    "epicfight_posture_integration",
                    "runtime_armature/" + id.getNamespace() + "/" + id.getPath()
                ),
                HumanoidArmatureFactory.create(
                    "efpi_runtime_" + id.getNamespace() + "_" + id.getPath(),
                    skeleton,
                    Armatures.BIPED.get()
                )
            );
            stage = "patch_registration";
            // This overload registers the patch with the runtime armature; if the patch is
            // refused, no renderer is added.
            if (!NeoForgeAutoCompatibility.registerVerifiedRuntimeHumanoid(type, armature)) {
                return RegistrationAttempt.rejected("patch_registration");
            }
            stage = "renderer_registration";
            try {
                event.addPatchedEntityRenderer(
                    type,
                    unused -> new NeoForgeRiggedSpecialRenderer(prepared)
                );
                NeoForgeHumanoidRenderGate.verified(type);
                LOGGER.info("EFPI NeoForge verified {} rigged renderer for {}", prepared.backend(), id);
                // The success label uses the backend name the prepared rig reports, which the scan
                // groups as extended unless it is spider or vanilla.
                return RegistrationAttempt.verified(prepared.backend());
            } catch (RuntimeException exception) {
                NeoForgeAutoCompatibility.rejectRuntimeCompatibility(type);
                throw exception;
            }
        } catch (RuntimeException exception) {
            // Any runtime failure after the early checks, including rethrown renderer-registration
            // errors, withdraws compatibility for the type and reports the stage that was running.
            NeoForgeAutoCompatibility.rejectRuntimeCompatibility(type);
            LOGGER.warn("EFPI NeoForge rejected renderer registration for {}", id, exception);
            return RegistrationAttempt.rejected(stage);
        }
    }

    // Reads the event's private provider map so a renderer already registered by Epic Fight or another addon is never replaced.
    private static boolean rendererSlotIsFree(
        RegisterPatchedRenderersEvent.AddEntity event,
        EntityType<?> type
    ) {
        // If the field is missing, inaccessible or not a Map, the slot is treated as taken, so
        // compatibility rendering goes ahead only where the slot is confirmed free.
        try {
            Field providers = RegisterPatchedRenderersEvent.AddEntity.class
                .getDeclaredField("entityRendererProvider");
            providers.setAccessible(true);
            Object raw = providers.get(event);
            if (!(raw instanceof Map<?, ?> map)) {
                LOGGER.warn("EFPI renderer provider ownership is unavailable; skipping compatibility rendering");
                return false;
            }
            // Only a missing key counts as free; any existing entry for the type blocks
            // registration, whatever its provider.
            if (!map.containsKey(type)) return true;
            LOGGER.debug("EFPI renderer registration skipped {}: owned by Epic Fight or another addon", type);
            return false;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOGGER.warn("EFPI could not verify Epic Fight renderer ownership; skipping compatibility rendering", exception);
            return false;
        }
    }

    private NeoForgeHumanoidRendererRegistration() {}
}
