/*
 * Collects humanoid render backends by id, then on each scan asks every backend to inspect every
 * entity renderer and keeps a prepared model only for entity types that exactly one backend
 * prepared. registerRenderers later walks the requested types and looks up their prepared models.
 * It optionally builds a target-proportioned armature from the skeleton descriptor over the biped
 * armature, registers or refreshes runtime compatibility in VanillaHumanoidCompat, and lets the
 * owning backend install its patched renderer. All entry points are synchronized on the class, and
 * scan must run before registerRenderers for a type to be found; clear wipes BACKENDS, PREPARED
 * and lastVerifiedByBackend.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.compat.humanoid.VanillaHumanoidCompat;
import dev.nire9734.epicfightposture.compat.humanoid.runtime.epicfight.HumanoidArmatureFactory;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.provider.EntityPatchProvider;

/**
 * Tiny transaction layer for registered humanoid render backends: targets are prepared during the
 * scan and renderers are only installed for targets exactly one backend prepared.
 */
public final class HumanoidBackendRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by backend id in insertion order; that order decides which backend inspects a target
     * first and how per-backend counts are ordered in lastVerifiedByBackend.
     */
    private static final Map<String, HumanoidRenderBackend> BACKENDS = new LinkedHashMap<>();
    /**
     * Filled only by scan and emptied at the start of each scan; registerRenderers and prepared
     * only read from it.
     */
    private static final Map<EntityType<?>, PreparedHumanoidModel> PREPARED = new HashMap<>();
    /**
     * Immutable map of backend id to verified-target count from the most recent registerRenderers
     * call; empty before the first call and after clear.
     */
    private static Map<String, Integer> lastVerifiedByBackend = Map.of();

    private HumanoidBackendRegistry() {
    }

    /**
     * Also drops registered backends, so backends must be registered again before the next scan
     * can prepare anything.
     */
    public static synchronized void clear() {
        BACKENDS.clear();
        PREPARED.clear();
        lastVerifiedByBackend = Map.of();
    }

    public static synchronized void register(final HumanoidRenderBackend backend) {
        if (backend == null) {
            return;
        }

        // First registration wins: a second backend with the same id is not stored and only logs a
        // warning, while registering the same instance again is silent.
        final HumanoidRenderBackend previous = BACKENDS.putIfAbsent(backend.id(), backend);
        if (previous != null && previous != backend) {
            LOGGER.warn("EFPI ignored duplicate humanoid backend id {}", backend.id());
        }
    }

    /**
     * Returns immutable sets: inspected holds ids of targets any backend matched, even ones it
     * rejected; compatible and compatibleTypes hold only targets exactly one backend prepared.
     */
    public static synchronized ScanResult scan(final Map<EntityType<?>, EntityRenderer<?>> renderers) {
        // Models from an earlier scan are dropped, so a type missing from this renderer map loses
        // its prepared model.
        PREPARED.clear();
        final Set<ResourceLocation> inspected = new HashSet<>();
        final Set<ResourceLocation> compatible = new HashSet<>();
        final Set<EntityType<?>> compatibleTypes = new HashSet<>();
        int backendInspectionFailures = 0;
        int ambiguousTargets = 0;

        for (final Map.Entry<EntityType<?>, EntityRenderer<?>> entry : renderers.entrySet()) {
            final EntityType<?> entityType = entry.getKey();
            final EntityRenderer<?> renderer = entry.getValue();
            // Entries with no type or no renderer, and the type held in EntityType.f_20532_, are
            // never offered to any backend.
            if (entityType == null || entityType == EntityType.f_20532_ || renderer == null) {
                continue;
            }
            final ResourceLocation entityId = EntityType.m_20613_(entityType);
            if (entityId == null) {
                continue;
            }

            final List<PreparedHumanoidModel> candidates = new ArrayList<>();
            for (final HumanoidRenderBackend backend : BACKENDS.values()) {
                final HumanoidRenderBackend.Inspection inspection;
                // A throwing backend is counted and skipped for this target only; the remaining
                // backends still inspect it.
                try {
                    inspection = backend.inspect(entityType, renderer);
                } catch (final Throwable throwable) {
                    backendInspectionFailures++;
                    LOGGER.debug("EFPI humanoid backend {} failed while inspecting {}", backend.id(), entityId, throwable);
                    continue;
                }

                if (!inspection.matched()) {
                    continue;
                }

                // A matched-but-rejected inspection still marks the target as inspected without
                // adding a candidate.
                inspected.add(entityId);
                if (inspection.prepared() != null) {
                    candidates.add(inspection.prepared());
                }
            }

            // With zero candidates nothing is recorded; with two or more, e.g. two backends both
            // returning supported, the target is counted as ambiguous and left out of PREPARED
            // rather than one being picked.
            if (candidates.size() == 1) {
                final PreparedHumanoidModel prepared = candidates.get(0);
                PREPARED.put(entityType, prepared);
                compatible.add(entityId);
                compatibleTypes.add(entityType);
            } else if (candidates.size() > 1) {
                ambiguousTargets++;
                LOGGER.debug("EFPI rejected {} because multiple humanoid backends prepared it: {}",
                        entityId, candidates.stream().map(PreparedHumanoidModel::backendId).toList());
            }
        }
        // One summary warning per scan keeps the per-target detail at debug level.
        if (backendInspectionFailures > 0 || ambiguousTargets > 0) {
            LOGGER.warn("EFPI automatic compatibility scan skipped {} backend inspection failure(s) and {} ambiguous target(s); enable debug logging for details", backendInspectionFailures, ambiguousTargets);
        }

        return new ScanResult(Set.copyOf(inspected), Set.copyOf(compatible), Set.copyOf(compatibleTypes));
    }
    /**
     * Handles only types in entityTypes that the last scan prepared, and returns the immutable set
     * of types whose runtime compatibility and renderer installation both succeeded.
     */
    public static synchronized Set<EntityType<?>> registerRenderers(
            final PatchedRenderersEvent.Add event,
            final Set<EntityType<?>> entityTypes) {
        // Types already patched before this pass; used to leave types patched by other sources
        // untouched.
        final Set<EntityType<?>> alreadyPatched = new HashSet<>(EntityPatchProvider.getPatchedEntities());
        final Set<EntityType<?>> verified = new HashSet<>();
        final Map<String, Integer> verifiedByBackend = new LinkedHashMap<>();

        int retargetedArmatures = 0;
        int armaturePreparationFailures = 0;
        int rendererInstallationFailures = 0;
        for (final EntityType<?> entityType : entityTypes) {
            final PreparedHumanoidModel prepared = PREPARED.get(entityType);
            if (prepared == null) {
                continue;
            }

            final ResourceLocation entityId = prepared.entityId();
            final boolean oursAlready = VanillaHumanoidCompat.isRegisteredByEfpi(entityId);
            // A type patched by another source is skipped, while one registered earlier by this
            // mod (oursAlready) is processed again so its armature can be refreshed.
            if (alreadyPatched.contains(entityType) && !oursAlready) {
                continue;
            }

            // The backend is looked up again by id because clear between scan and this call can
            // remove it while PREPARED entries remain.
            final HumanoidRenderBackend backend = BACKENDS.get(prepared.backendId());
            if (backend == null) {
                LOGGER.warn("EFPI lost humanoid backend {} before renderer registration for {}",
                        prepared.backendId(), entityId);
                continue;
            }

            AssetAccessor<? extends Armature> armatureOverride = null;
            if (prepared.skeleton().isPresent()) {
                final HumanoidSkeletonDescriptor descriptor = prepared.skeleton().get();
                try {
                    // Ids are unique per backend and target, e.g. backend id x with entity id
                    // parts a (m_135827_) and b (m_135815_) gives path runtime_armature/x/a/b in
                    // the epicfight_posture_integration namespace.
                    final ResourceLocation runtimeArmatureId = new ResourceLocation(
                            "epicfight_posture_integration",
                            "runtime_armature/" + prepared.backendId()
                                    + "/" + entityId.m_135827_()
                                    + "/" + entityId.m_135815_());
                    // The descriptor is applied against Armatures.BIPED to produce a humanoid
                    // armature proportioned to the target.
                    final HumanoidArmature targetArmature = HumanoidArmatureFactory.create(
                            runtimeArmatureId.toString(),
                            descriptor,
                            Armatures.BIPED.get());
                    armatureOverride = HumanoidArmatureFactory.accessor(runtimeArmatureId, targetArmature);
                    retargetedArmatures++;
                } catch (final Throwable throwable) {
                    armaturePreparationFailures++;
                    if (oursAlready) {
                        VanillaHumanoidCompat.rejectRuntimeCompatibility(entityType);
                    }
                    LOGGER.debug("EFPI rejected automatic humanoid compatibility for {} because target-proportioned runtime armature generation failed", entityId, throwable);
                    continue;
                }
            }
            // For a type this mod already owns, success needs no refresh when there is no override
            // and otherwise is the refresh result; for a new type registerDiscoveredAtRuntime
            // decides, receiving a null override when no skeleton was given.
            final boolean runtimeReady = oursAlready
                    ? armatureOverride == null
                            || VanillaHumanoidCompat.refreshRuntimeArmature(
                                    entityType,
                                    VanillaHumanoidCompat.CompatibilityKind.EXTENDED_HUMANOID,
                                    armatureOverride)
                    : VanillaHumanoidCompat.registerDiscoveredAtRuntime(
                            entityType,
                            VanillaHumanoidCompat.CompatibilityKind.EXTENDED_HUMANOID,
                            armatureOverride);
            // A refused registration skips the target without adding to either failure count;
            // ownership is withdrawn only if this mod held it.
            if (!runtimeReady) {
                if (oursAlready) {
                    VanillaHumanoidCompat.rejectRuntimeCompatibility(entityType);
                }
                continue;
            }
            // The backend installs its renderer through RendererRegistrationGuard, which is given
            // a rollback that withdraws runtime compatibility and a debug logger for the failure;
            // a false result counts as a renderer installation failure.
            final boolean rendererReady = RendererRegistrationGuard.install(
                    () -> backend.addPatchedRenderer(event, prepared),
                    () -> VanillaHumanoidCompat.rejectRuntimeCompatibility(entityType),
                    throwable -> LOGGER.debug("EFPI backend {} could not install special renderer for {}",
                    prepared.backendId(), entityId, throwable));
            if (!rendererReady) {
                rendererInstallationFailures++;
                continue;
            }
            verified.add(entityType);
            // Counts verified targets per backend id, e.g. three targets prepared by the same
            // backend give that id the value 3.
            verifiedByBackend.merge(prepared.backendId(), 1, Integer::sum);
        }

        // Counts are re-keyed in BACKENDS registration order with zero entries dropped, so the
        // stored map's order does not depend on how entityTypes iterates.
        final LinkedHashMap<String, Integer> orderedCounts = new LinkedHashMap<>();
        for (final String backendId : BACKENDS.keySet()) {
            final Integer count = verifiedByBackend.get(backendId);
            if (count != null && count > 0) {
                orderedCounts.put(backendId, count);
            }
        }
        // Replaced on every call, even when nothing was verified, so it reflects only the latest
        // pass.
        lastVerifiedByBackend = Collections.unmodifiableMap(orderedCounts);
        if (armaturePreparationFailures > 0 || rendererInstallationFailures > 0) {
            LOGGER.warn("EFPI automatic compatibility skipped {} runtime armature target(s) and {} renderer target(s) due preparation errors; enable debug logging for details", armaturePreparationFailures, rendererInstallationFailures);
        }
        LOGGER.debug("EFPI prepared humanoid registration: {} verified target(s), {} target-proportioned armature(s), by backend {}",
                verified.size(), retargetedArmatures, lastVerifiedByBackend);
        return Set.copyOf(verified);
    }

    /**
     * Returns the model the last scan kept for this type, or null if the type was unprepared,
     * ambiguous or not yet scanned.
     */
    public static synchronized PreparedHumanoidModel prepared(final EntityType<?> entityType) {
        return PREPARED.get(entityType);
    }

    public static synchronized Map<String, Integer> lastVerifiedByBackend() {
        return lastVerifiedByBackend;
    }

    public record ScanResult(
            Set<ResourceLocation> inspected,
            Set<ResourceLocation> compatible,
            Set<EntityType<?>> compatibleTypes
    ) {
        /**
         * Null sets become empty ones and the rest are copied into immutable sets, so accessors
         * never return null or a mutable set.
         */
        public ScanResult {
            inspected = inspected == null ? Set.of() : Set.copyOf(inspected);
            compatible = compatible == null ? Set.of() : Set.copyOf(compatible);
            compatibleTypes = compatibleTypes == null ? Set.of() : Set.copyOf(compatibleTypes);
        }
    }
}
