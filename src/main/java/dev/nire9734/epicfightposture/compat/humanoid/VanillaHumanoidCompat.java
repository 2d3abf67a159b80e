/*
 * Chooses which entity types get this mod's lightweight Epic Fight patches and keeps the state
 * that later checks read. A kind table filled by bootstrap or replaceDetectedCache is applied
 * during Epic Fight's patch registry event at LOWEST priority. Types that already have an entry or
 * a custom patch are skipped and recorded as externally patched. Types found later go through
 * registerDiscoveredAtRuntime, which writes armature and factory directly. A per-id rejection set
 * can switch a registration off without removing it. Mutable collections are guarded by the class
 * lock, while volatile fields are swapped whole as immutable snapshots for unsynchronized readers.
 */
package dev.nire9734.epicfightposture.compat.humanoid;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.PostureServerConfig;
import dev.nire9734.epicfightposture.compat.spider.LightweightSpiderPatch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.forgeevent.EntityPatchRegistryEvent;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.world.capabilities.provider.EntityPatchProvider;

/**
 * Registers EFPI-owned lightweight Epic Fight patches for Minecraft's generic
 * humanoids and spiders. Addon-owned Epic Fight patches always take
 * precedence.
 */
@Mod.EventBusSubscriber(
    modid = "epicfight_posture_integration",
    bus = Mod.EventBusSubscriber.Bus.MOD
)
public final class VanillaHumanoidCompat {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Target category selecting the correct fallback implementation. */
    public enum CompatibilityKind {
        /**
         * Both humanoid kinds share the biped armature and LightweightHumanoidPatch; the spider
         * kind uses the spider armature and LightweightSpiderPatch.
         */
        VANILLA_HUMANOID,
        EXTENDED_HUMANOID,
        VANILLA_SPIDER
    }

    /** Detected targets by compatibility kind. */
    private static volatile Map<ResourceLocation, CompatibilityKind> cachedDetected = Map.of();

    /** Entity types that already have an Epic Fight patch not registered by this mod. */
    private static volatile Set<ResourceLocation> externallyPatched = Set.of();

    /** Entries actually registered by this mod. */
    private static final Map<ResourceLocation, CompatibilityKind> registeredByEfpi = new HashMap<>();

    /** Registered entries rejected at runtime. */
    private static final Set<ResourceLocation> runtimeRejected = new HashSet<>();

    private VanillaHumanoidCompat() {}

    /** Loads the persisted discovery results on a dedicated server; clears the cache otherwise. */
    public static void bootstrap() {
        // Only a dedicated server restores saved results, keyed by the current environment
        // fingerprint. Elsewhere the table starts empty until replaceDetectedCache or a runtime
        // registration fills it.
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            HumanoidServerDiscoveryStore.ActiveTargets active =
                HumanoidServerDiscoveryStore.bootstrap(
                    HumanoidEnvironmentFingerprint.current()
                );
            // buildKindMap drops any id listed under more than one kind.
            cachedDetected = buildKindMap(
                active.vanillaHumanoid(),
                active.extendedHumanoid(),
                active.vanillaSpider()
            );
        } else {
            cachedDetected = Map.of();
        }
    }

    /**
     * Add fallback factories only where Epic Fight has not already assigned a
     * patch. Runs at LOWEST priority so other addons remain authoritative.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static synchronized void onEntityPatchRegistry(EntityPatchRegistryEvent event) {
        // Each firing of the event rebuilds this mod's registrations from scratch, so entries from
        // an earlier firing do not linger.
        registeredByEfpi.clear();
        runtimeRejected.clear();

        // Ids already in the event map were put there by Epic Fight or by handlers that ran at
        // higher priority; these always win.
        Set<ResourceLocation> existingPatchIds = new HashSet<>();
        for (EntityType<?> entityType : event.getTypeEntry().keySet()) {
            ResourceLocation id = EntityType.m_20613_(entityType);
            if (id != null) {
                existingPatchIds.add(id);
            }
        }

        for (Map.Entry<ResourceLocation, CompatibilityKind> target : cachedDetected.entrySet()) {
            ResourceLocation entityId = target.getKey();
            CompatibilityKind kind = target.getValue();
            // A target is skipped if blacklisted, if automatic compatibility is not allowed for
            // it, if it is already in the event, or if its kind's toggle is off.
            if (PostureServerConfig.isBlacklisted(entityId)
                || !PostureServerConfig.isAutomaticCompatibilityAllowed(entityId)
                || existingPatchIds.contains(entityId)
                || !compatibilityKindEnabled(kind)) {
                continue;
            }

            EntityType<?> entityType =
                ForgeRegistries.ENTITY_TYPES.getValue(entityId);
            // An id unknown to the registry yields null. The comparison with EntityType.f_20532_
            // excludes that one type as well.
            if (entityType == null || entityType == EntityType.f_20532_) {
                continue;
            }
            // Checked by type object as well as by id, so a type whose id lookup returned null
            // above is still caught.
            if (event.getTypeEntry().containsKey(entityType)) {
                continue;
            }
            if (EpicFightPatchOwnership.hasCustomPatch(entityType)) {
                // Recorded as external so later runtime registration also refuses this type.
                existingPatchIds.add(entityId);
                LOGGER.debug(
                    "EFPI skipped automatic compatibility for {} because an "
                        + "Epic Fight custom patch is already registered",
                    entityId
                );
                continue;
            }
            // registeredByEfpi is updated only after registerIntoEvent returns, so a throwing
            // registration is not counted as this mod's.
            registerIntoEvent(event, entityType, kind);
            registeredByEfpi.put(entityId, kind);
        }
        // Published once after the loop. It covers every pre-existing event id, including types
        // that were never detection targets.
        externallyPatched = Set.copyOf(existingPatchIds);
    }

    /**
     * Synchronized because registeredByEfpi is a plain HashMap changed under the same lock.
     */
    public static synchronized boolean isRegisteredByEfpi(ResourceLocation id) {
        return id != null && registeredByEfpi.containsKey(id);
    }

    /**
     * Not synchronized: it reads a volatile reference to an immutable set, which is always a
     * complete snapshot.
     */
    public static boolean isExternallyPatched(ResourceLocation id) {
        return id != null && externallyPatched.contains(id);
    }

    public static Set<ResourceLocation> externallyPatchedIds() {
        // The returned set is immutable, so callers cannot change this class's state through it.
        return externallyPatched;
    }

    /** True only for registrations of this mod enabled by their category toggle. */
    public static synchronized boolean isCompatibilityEnabled(ResourceLocation id) {
        // A runtime rejection overrides everything else. Config is re-read on each call, so
        // turning a kind's toggle off disables existing registrations without unregistering them.
        if (id == null || runtimeRejected.contains(id)) {
            return false;
        }
        CompatibilityKind kind = registeredByEfpi.get(id);
        return kind != null
            && !PostureServerConfig.isExplicitlyBlacklisted(id)
            && PostureServerConfig.isAutomaticCompatibilityAllowed(id)
            && compatibilityKindEnabled(kind);
    }

    public static boolean isCompatibilityEnabled(EntityType<?> entityType) {
        return entityType != null
            && isCompatibilityEnabled(EntityType.m_20613_(entityType));
    }

    /**
     * Registers compatibility for a target discovered at runtime, unless it
     * already has an Epic Fight patch from elsewhere.
     */
    public static synchronized boolean registerDiscoveredAtRuntime(
        EntityType<?> entityType,
        CompatibilityKind kind
    ) {
        // A null override means humanoid kinds get the default biped armature in registerRuntime.
        return registerDiscoveredAtRuntime(entityType, kind, null);
    }

    public static synchronized boolean registerDiscoveredAtRuntime(
        EntityType<?> entityType,
        CompatibilityKind kind,
        AssetAccessor<? extends yesman.epicfight.api.model.Armature> armatureOverride
    ) {
        if (entityType == null || entityType == EntityType.f_20532_ || kind == null) {
            return false;
        }
        ResourceLocation id = EntityType.m_20613_(entityType);
        // Types patched by someone else are never taken over at runtime.
        if (id == null || externallyPatched.contains(id)) {
            return false;
        }
        // A type this mod already registered skips the ownership check and is registered again,
        // for example to change its armature.
        if (!registeredByEfpi.containsKey(id)
            && EpicFightPatchOwnership.hasCustomPatch(entityType)) {
            // Copy-on-write keeps externallyPatched an immutable snapshot for its lock-free
            // readers.
            Set<ResourceLocation> updatedExternal = new HashSet<>(externallyPatched);
            updatedExternal.add(id);
            externallyPatched = Set.copyOf(updatedExternal);
            LOGGER.debug(
                "EFPI skipped automatic compatibility for {} because an "
                    + "Epic Fight custom patch is already registered",
                id
            );
            return false;
        }
        try {
            // The bookkeeping below runs only after registerRuntime returns. A throw leaves
            // registeredByEfpi, runtimeRejected and cachedDetected as they were.
            registerRuntime(entityType, kind, armatureOverride);
            registeredByEfpi.put(id, kind);
            // A successful registration clears any earlier rejection for this id.
            runtimeRejected.remove(id);
            Map<ResourceLocation, CompatibilityKind> updated =
                new HashMap<>(cachedDetected);
            CompatibilityKind previous = updated.put(id, kind);
            // For example, an id first scanned as VANILLA_HUMANOID and now as EXTENDED_HUMANOID is
            // logged once, and the new kind replaces the old one.
            if (previous != null && previous != kind) {
                LOGGER.debug(
                    "EFPI renderer compatibility kind changed for {} "
                        + "from {} to {}; using the latest scan",
                    id,
                    previous,
                    kind
                );
            }
            // The table is put back as an immutable copy so the next registry event applies the
            // runtime discovery too.
            cachedDetected = Map.copyOf(updated);
            return true;
        } catch (Throwable throwable) {
            LOGGER.warn(
                "Failed to install runtime automatic compatibility patch for {}",
                id,
                throwable
            );
            return false;
        }
    }

    /**
     * Re-registers the armature of a target this mod already registered
     * with the same kind. On failure the target is rejected.
     */
    public static synchronized boolean refreshRuntimeArmature(
        EntityType<?> entityType,
        CompatibilityKind kind,
        AssetAccessor<? extends yesman.epicfight.api.model.Armature> armatureOverride
    ) {
        if (entityType == null
            || entityType == EntityType.f_20532_
            || kind == null
            || armatureOverride == null) {
            return false;
        }
        ResourceLocation id = EntityType.m_20613_(entityType);
        // Only this mod's own registration with the same kind can be refreshed. A mismatch returns
        // false without touching the rejection state.
        if (id == null
            || externallyPatched.contains(id)
            || registeredByEfpi.get(id) != kind) {
            return false;
        }
        try {
            // Only the armature is replaced; the patch factory installed at registration stays in
            // place.
            Armatures.registerEntityTypeArmature(entityType, armatureOverride);
            runtimeRejected.remove(id);
            return true;
        } catch (Throwable throwable) {
            // A failed refresh rejects the id, so isCompatibilityEnabled returns false until a
            // later success clears it.
            runtimeRejected.add(id);
            LOGGER.warn(
                "Failed to refresh runtime humanoid armature for {}; "
                    + "compatibility is disabled until a later successful scan",
                id,
                throwable
            );
            return false;
        }
    }

    /**
     * Rejects a registered target. A later successful runtime registration
     * or armature refresh clears this rejection.
     */
    public static synchronized void rejectRuntimeCompatibility(EntityType<?> entityType) {
        if (entityType == null) {
            return;
        }
        ResourceLocation id = EntityType.m_20613_(entityType);
        // Ids this mod did not register are ignored, so rejecting them has no effect.
        if (id != null && registeredByEfpi.containsKey(id)) {
            runtimeRejected.add(id);
        }
    }

    /** Reconciles this mod's registrations against the verified target set. */
    public static synchronized void reconcileClientRuntimeCompatibility(Set<ResourceLocation> verified) {
        // The live key set and the live rejection set are passed, not copies, so any change the
        // reconciler makes applies directly while the lock is held.
        ClientRuntimeCompatibilityReconciler.reconcile(
            registeredByEfpi.keySet(),
            verified,
            runtimeRejected
        );
    }

    public static boolean isCompatibilityBlacklisted(EntityType<?> entityType) {
        // A null type counts as blacklisted.
        return entityType == null
            || PostureServerConfig.isBlacklisted(EntityType.m_20613_(entityType));
    }

    /** Replace the immutable scan table. */
    public static synchronized void replaceDetectedCache(
        Set<ResourceLocation> vanillaHumanoid,
        Set<ResourceLocation> extendedHumanoid,
        Set<ResourceLocation> vanillaSpider
    ) {
        // Existing registrations stay as they are. The new table is read by the next registry
        // event and by later runtime registrations.
        cachedDetected = buildKindMap(vanillaHumanoid, extendedHumanoid, vanillaSpider);
    }

    private static boolean compatibilityKindEnabled(CompatibilityKind kind) {
        // The switch covers every constant, and a null kind would throw NullPointerException.
        return switch (kind) {
            case VANILLA_HUMANOID -> PostureServerConfig.vanillaHumanoidCompatibilityEnabled();
            case EXTENDED_HUMANOID -> PostureServerConfig.extendedHumanoidCompatibilityEnabled();
            case VANILLA_SPIDER -> PostureServerConfig.vanillaSpiderCompatibilityEnabled();
        };
    }

    private static Map<ResourceLocation, CompatibilityKind> buildKindMap(
        Set<ResourceLocation> vanillaHumanoid,
        Set<ResourceLocation> extendedHumanoid,
        Set<ResourceLocation> vanillaSpider
    ) {
        // Null input sets are treated as empty.
        Set<ResourceLocation> vanilla = vanillaHumanoid == null ? Set.of() : vanillaHumanoid;
        Set<ResourceLocation> extended = extendedHumanoid == null ? Set.of() : extendedHumanoid;
        Set<ResourceLocation> spider = vanillaSpider == null ? Set.of() : vanillaSpider;
        // An id listed in two or more sets is ambiguous and dropped from all of them. For example,
        // an id in both vanilla and spider gets no kind at all.
        Set<ResourceLocation> ambiguous = new HashSet<>();
        collectOverlap(ambiguous, vanilla, extended);
        collectOverlap(ambiguous, vanilla, spider);
        collectOverlap(ambiguous, extended, spider);
        if (!ambiguous.isEmpty()) {
            LOGGER.warn(
                "EFPI ignored {} target(s) with ambiguous renderer classification",
                ambiguous.size()
            );
        }
        Map<ResourceLocation, CompatibilityKind> result = new HashMap<>();
        addKind(result, vanilla, ambiguous, CompatibilityKind.VANILLA_HUMANOID);
        addKind(result, extended, ambiguous, CompatibilityKind.EXTENDED_HUMANOID);
        addKind(result, spider, ambiguous, CompatibilityKind.VANILLA_SPIDER);
        // Map.copyOf makes the table immutable, which the volatile-snapshot readers rely on.
        return Map.copyOf(result);
    }

    private static void collectOverlap(
        Set<ResourceLocation> target,
        Set<ResourceLocation> first,
        Set<ResourceLocation> second
    ) {
        // Intersection of the two sets, added to the shared ambiguous set.
        Set<ResourceLocation> overlap = new HashSet<>(first);
        overlap.retainAll(second);
        target.addAll(overlap);
    }

    private static void addKind(
        Map<ResourceLocation, CompatibilityKind> result,
        Set<ResourceLocation> ids,
        Set<ResourceLocation> ambiguous,
        CompatibilityKind kind
    ) {
        for (ResourceLocation id : ids) {
            // Null ids are skipped; Map.copyOf in the caller would throw on a null key.
            if (id != null && !ambiguous.contains(id)) {
                result.put(id, kind);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void registerRuntime(
        EntityType<?> entityType,
        CompatibilityKind kind,
        AssetAccessor<? extends yesman.epicfight.api.model.Armature> armatureOverride
    ) {
        // Unlike registerIntoEvent, this writes through EntityPatchProvider directly. Only
        // humanoid kinds honour the armature override; spiders always get the spider armature.
        switch (kind) {
            case VANILLA_HUMANOID, EXTENDED_HUMANOID -> {
                @SuppressWarnings({"rawtypes", "unchecked"})
                AssetAccessor raw = armatureOverride != null
                    ? armatureOverride
                    : Armatures.BIPED;
                // The armature is registered before the patch factory, the same order as in
                // registerIntoEvent.
                Armatures.registerEntityTypeArmature(entityType, raw);
                EntityPatchProvider.putCustomEntityPatch(
                    entityType,
                    entity -> LightweightHumanoidPatch::new
                );
            }
            case VANILLA_SPIDER -> {
                Armatures.registerEntityTypeArmature(entityType, Armatures.SPIDER);
                EntityPatchProvider.putCustomEntityPatch(
                    entityType,
                    entity -> LightweightSpiderPatch::new
                );
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void registerIntoEvent(
        EntityPatchRegistryEvent event,
        EntityType<?> entityType,
        CompatibilityKind kind
    ) {
        // Event registration always uses the default armatures, because no override is available
        // while the registry is being built.
        switch (kind) {
            case VANILLA_HUMANOID, EXTENDED_HUMANOID -> {
                Armatures.registerEntityTypeArmature(entityType, Armatures.BIPED);
                event.getTypeEntry().put(
                    (EntityType<? extends Entity>) entityType,
                    entity -> LightweightHumanoidPatch::new
                );
            }
            case VANILLA_SPIDER -> {
                Armatures.registerEntityTypeArmature(entityType, Armatures.SPIDER);
                event.getTypeEntry().put(
                    (EntityType<? extends Entity>) entityType,
                    entity -> LightweightSpiderPatch::new
                );
            }
        }
    }
}
