/*
 * Installs Epic Fight patch providers for entity types taken over automatically, and answers
 * whether such a type's patch is active. Each patch-registry event rebuilds the static sets: a
 * type stays owned only if its current factory is one of the lambdas remembered here by identity.
 * After that, the fixed vanilla candidates and the discovery server's approved ids get new
 * humanoid or spider factories. Runtime calls read the provider's private maps by reflection to
 * register, revalidate or restore factories, and they reject a type when its provider is foreign
 * or unreadable. Every public method is synchronized on the class because all of them share these
 * sets.
 */
package dev.nire9734.epicfightposture.neoforge.compat;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.AutomaticPatchSafety;
import dev.nire9734.epicfightposture.compat.humanoid.RendererDiscoveryReportProcessor;
import dev.nire9734.epicfightposture.compat.humanoid.RendererDiscoveryRuntime;
import dev.nire9734.epicfightposture.compat.humanoid.RendererDiscoveryStore;
import dev.nire9734.epicfightposture.neoforge.NeoForgeServerSettings;
import dev.nire9734.epicfightposture.neoforge.discovery.NeoForgeRendererDiscoveryServer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.event.EpicFightEventHooks;
import yesman.epicfight.api.event.types.registry.EntityPatchRegistryEvent;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.provider.CommonEntityPatchProvider;

/**
 * Registers lightweight Epic Fight patches for automatically compatible entity
 * types and tracks which patch providers this class owns.
 */
public final class NeoForgeAutoCompatibility {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Types whose provider was installed here. A type can be owned yet rejected or externally
     * patched, so isEnabled and isOwnedByEfpi consult the other sets too.
     */
    private static final Set<EntityType<?>> OWNED = new HashSet<>();
    /**
     * Owned types that use the spider patch and armature, kept so that recovery rebuilds the right
     * kind of factory.
     */
    private static final Set<EntityType<?>> SPIDER_OWNED = new HashSet<>();
    /**
     * Owned types disabled at runtime. When a registry rebuild runs to its end, the previous
     * rejections are added back.
     */
    private static final Set<EntityType<?>> RUNTIME_REJECTED = new HashSet<>();
    /**
     * Types already present in the event map when a registry event starts, minus those whose
     * factory turns out to be one created here.
     */
    private static final Set<EntityType<?>> EXTERNALLY_PATCHED = new HashSet<>();
    /**
     * On a dedicated server, the discovery kind each trusted type was registered as. isEnabled
     * also requires the store to still approve the id for that kind.
     */
    private static final Map<EntityType<?>, RendererDiscoveryRuntime.Kind> TRUSTED_DEDICATED = new IdentityHashMap<>();
    /**
     * Factories this class created, by entity type, compared by identity.
     */
    private static final Map<EntityType<?>, Set<Object>> PREVIOUS_FACTORIES = new IdentityHashMap<>();
    /**
     * Custom armatures passed to registerVerifiedRuntimeHumanoid, reused when a provider is
     * restored so the type does not fall back to the biped armature.
     */
    private static final Map<EntityType<?>, AssetAccessor<? extends Armature>> RUNTIME_ARMATURES = new IdentityHashMap<>();
    /**
     * Cached per entity class, so the multipart contract check runs once per class rather than on
     * every patch creation.
     */
    private static final ClassValue<Boolean> STRUCTURAL_MULTIPART = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return AutomaticPatchSafety.hasCustomMultipartContract(type, Entity.class);
        }
    };
    private static boolean subscribed;

    public static synchronized void register() {
        // Makes register idempotent: the listener is added only on the first call.
        if (subscribed) {
            return;
        }
        subscribed = true;

        EpicFightEventHooks.Registry.ENTITY_PATCH.registerEvent(
                NeoForgeAutoCompatibility::onPatchRegistry,
                "epicfight_posture_integration:auto_compatibility",
                -10_000);
    }

    private static synchronized void onPatchRegistry(EntityPatchRegistryEvent event) {
        // On a dedicated server, cached runtime validation is invalidated before the trusted kinds
        // are rebuilt below.
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            RendererDiscoveryReportProcessor.invalidateRuntimeValidation();
        }
        // Snapshots are taken before clearing. The live sets start empty, so a type stays owned
        // only if one of the checks below proves it again.
        Set<EntityType<?>> previousOwned = new HashSet<>(OWNED);
        Set<EntityType<?>> previousSpiders = new HashSet<>(SPIDER_OWNED);
        Set<EntityType<?>> previousRejected = new HashSet<>(RUNTIME_REJECTED);
        Map<EntityType<?>, RendererDiscoveryRuntime.Kind> previousTrusted = new IdentityHashMap<>(TRUSTED_DEDICATED);
        OWNED.clear();
        SPIDER_OWNED.clear();
        RUNTIME_REJECTED.clear();
        EXTERNALLY_PATCHED.clear();
        TRUSTED_DEDICATED.clear();
        // Every type already in the event map starts out as external; the loop below takes back
        // those whose factory is one of ours.
        EXTERNALLY_PATCHED.addAll(event.getTypeEntry().keySet());

        for (EntityType<?> type : previousOwned) {
            // The factory is matched by identity against the remembered lambdas. A type
            // re-registered by another listener with a different factory loses ownership and stays
            // external.
            if (isOurFactory(type, event.getTypeEntry().get(type))) {
                OWNED.add(type);
                if (previousSpiders.contains(type)) {
                    SPIDER_OWNED.add(type);
                }
                if (previousTrusted.containsKey(type)) {
                    TRUSTED_DEDICATED.put(type, previousTrusted.get(type));
                }
                EXTERNALLY_PATCHED.remove(type);
            }
        }

        // With no registry candidates, only the carried-over ownership is kept, and the previous
        // runtime rejections are not restored.
        if (!NeoForgeServerSettings.hasRegistryCandidates()) {
            return;
        }

        Map<?, ?> datapackOverrides;
        try {
            // Reads the provider's private datapack map by reflection. If the field is missing or
            // is not a Map, the rest of this event's registration is skipped.
            Field field = CommonEntityPatchProvider.class.getDeclaredField("datapackCapabilities");
            field.setAccessible(true);
            Object value = field.get(CommonEntityPatchProvider.INSTANCE);
            if (!(value instanceof Map<?, ?> map)) {
                LOGGER.warn("EFPI NeoForge compatibility disabled: datapack provider registry is not a Map");
                return;
            }
            datapackOverrides = map;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOGGER.warn("EFPI NeoForge compatibility disabled: cannot inspect existing datapack patch ownership", exception);
            return;
        }

        // Keep ownership of previously owned types whose provider is still ours or absent.
        for (EntityType<?> type : previousOwned) {
            // Skips types already carried over, types present in the event map under a foreign
            // factory, datapack overrides, and ids no longer permitted by settings or local
            // exclusion.
            if (OWNED.contains(type)
                    || event.getTypeEntry().containsKey(type)
                    || datapackOverrides.containsKey(type)
                    || !NeoForgeServerSettings.canRegister(BuiltInRegistries.ENTITY_TYPE.getKey(type))
                    || isLocallyExcluded(BuiltInRegistries.ENTITY_TYPE.getKey(type))) {
                continue;
            }
            try {
                // The live capabilities map is read for each type. A null result, meaning the
                // field is not a Map, drops ownership without logging.
                Map<EntityType<?>, Function<Entity, EntityPatch<?>>> providers = providerMap("capabilities");
                if (providers != null
                        && (!providers.containsKey(type) || isOurFactory(type, providers.get(type)))) {
                    OWNED.add(type);
                    if (previousSpiders.contains(type)) {
                        SPIDER_OWNED.add(type);
                    }
                    if (previousTrusted.containsKey(type)) {
                        TRUSTED_DEDICATED.put(type, previousTrusted.get(type));
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                LOGGER.debug("EFPI could not preserve renderer patch ownership for {}", type, exception);
            }
        }

        // Bogged and giant are always offered as candidates, subject to the settings and ownership
        // checks in registerCandidate.
        registerCandidate(event, EntityType.BOGGED, datapackOverrides);
        registerCandidate(event, EntityType.GIANT, datapackOverrides);

        // The active ids are merged into one set, so an id listed in several groups is handled
        // once. The spider check below takes precedence.
        Set<ResourceLocation> approved = new HashSet<>();
        approved.addAll(NeoForgeRendererDiscoveryServer.activeHumanoids());
        approved.addAll(NeoForgeRendererDiscoveryServer.activeExtended());
        approved.addAll(NeoForgeRendererDiscoveryServer.activeSpiders());
        for (ResourceLocation id : approved) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            // A candidate is skipped if it is unknown, the player, already owned, external,
            // already in the event map, overridden by a datapack, or excluded by settings.
            if (type == null
                    || type == EntityType.PLAYER
                    || OWNED.contains(type)
                    || EXTERNALLY_PATCHED.contains(type)
                    || event.getTypeEntry().containsKey(type)
                    || datapackOverrides.containsKey(type)
                    || !NeoForgeServerSettings.canRegister(id)
                    || isLocallyExcluded(id)) {
                continue;
            }

            try {
                boolean spider = NeoForgeRendererDiscoveryServer.activeSpiders().contains(id);
                if (spider) {
                    Armatures.registerEntityTypeArmature(type, Armatures.SPIDER);
                    // The factory yields null for non-living entities and unsafe targets. The
                    // safety check therefore runs each time an entity would get a patch, not at
                    // registration.
                    event.getTypeEntry().put(type, entity -> entity instanceof LivingEntity mob && isSafePatchTarget(mob)
                            ? new NeoForgeLightweightSpiderPatch<>(mob)
                            : null);
                    SPIDER_OWNED.add(type);
                } else {
                    Armatures.registerEntityTypeArmature(type, Armatures.BIPED);
                    event.getTypeEntry().put(type, entity -> entity instanceof LivingEntity mob && isSafePatchTarget(mob)
                            ? new NeoForgeLightweightHumanoidPatch<>(mob)
                            : null);
                }
                // The exact lambda stored in the map is remembered, because ownership is later
                // decided by identity.
                rememberFactory(type, event.getTypeEntry().get(type));
                OWNED.add(type);
                if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
                    // Spider wins over extended, and extended wins over vanilla humanoid. For
                    // example, an id in both activeExtended and activeSpiders is recorded as
                    // VANILLA_SPIDER.
                    TRUSTED_DEDICATED.put(type, spider
                            ? RendererDiscoveryRuntime.Kind.VANILLA_SPIDER
                            : NeoForgeRendererDiscoveryServer.activeExtended().contains(id)
                            ? RendererDiscoveryRuntime.Kind.EXTENDED_HUMANOID
                            : RendererDiscoveryRuntime.Kind.VANILLA_HUMANOID);
                }
                LOGGER.info("EFPI activated trusted dedicated-server {} renderer target {}",
                        spider ? "spider" : "humanoid",
                        id);
            } catch (RuntimeException | LinkageError exception) {
                // Rolls back the map entry and the ownership sets so a failed type is not counted
                // as owned. The remembered factory stays in PREVIOUS_FACTORIES.
                event.getTypeEntry().remove(type);
                OWNED.remove(type);
                SPIDER_OWNED.remove(type);
                TRUSTED_DEDICATED.remove(type);
                LOGGER.warn("EFPI skipped unsafe trusted compatibility target {}", id, exception);
            }
        }

        // Rejections from before the rebuild are restored last, so a type rejected at runtime
        // stays disabled even after being registered again.
        RUNTIME_REJECTED.addAll(previousRejected);
        LOGGER.info("EFPI registered {} NeoForge automatic compatibility target(s)", OWNED.size());
    }

    /**
     * Installs a biped humanoid provider for one fixed vanilla type, unless settings exclude it or
     * the event map or a datapack already holds a provider for it.
     */
    private static <T extends Mob> void registerCandidate(
            EntityPatchRegistryEvent event,
            EntityType<T> type,
            Map<?, ?> overrides) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (!NeoForgeServerSettings.canRegister(id) || isLocallyExcluded(id)) {
            return;
        }
        if (event.getTypeEntry().containsKey(type) || overrides.containsKey(type)) {
            LOGGER.debug("EFPI skipped {} because another Epic Fight patch already owns it", id);
            return;
        }

        try {
            Armatures.registerEntityTypeArmature(type, Armatures.BIPED);
            event.getTypeEntry().put(type, entity -> entity instanceof LivingEntity mob && isSafePatchTarget(mob)
                    ? new NeoForgeLightweightHumanoidPatch<>(mob)
                    : null);
            rememberFactory(type, event.getTypeEntry().get(type));
            OWNED.add(type);
            LOGGER.debug("EFPI registered non-invasive NeoForge compatibility for {}", id);
        } catch (RuntimeException | LinkageError exception) {
            event.getTypeEntry().remove(type);
            OWNED.remove(type);
            LOGGER.warn("EFPI skipped unsafe automatic compatibility target {}", id, exception);
        }
    }

    public static synchronized boolean isEnabled(EntityType<?> type) {
        ResourceLocation id = type == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Every condition must hold: the type is owned, not rejected, not locally excluded and
        // allowed by settings. On a dedicated server, a trusted type must also still be
        // runtime-approved for its recorded kind; owned types without a trusted kind, such as
        // bogged, skip that approval.
        return type != null
                && OWNED.contains(type)
                && !RUNTIME_REJECTED.contains(type)
                && !isLocallyExcluded(id)
                && (FMLEnvironment.dist != Dist.DEDICATED_SERVER
                || !TRUSTED_DEDICATED.containsKey(type)
                || RendererDiscoveryStore.isRuntimeApproved(id, TRUSTED_DEDICATED.get(type)))
                && NeoForgeServerSettings.allows(id);
    }

    /** Registers a runtime-approved target of the given kind on a dedicated server. */
    public static synchronized boolean registerTrustedDedicatedTarget(
            ResourceLocation id,
            RendererDiscoveryRuntime.Kind kind) {
        // Refuses outside a dedicated server, for null inputs, for ids not approved for this kind,
        // and for ids the settings do not permit.
        if (FMLEnvironment.dist != Dist.DEDICATED_SERVER
                || id == null
                || kind == null
                || !RendererDiscoveryStore.isRuntimeApproved(id, kind)
                || !NeoForgeServerSettings.canRegister(id)) {
            return false;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null || type == EntityType.PLAYER) {
            return false;
        }
        RendererDiscoveryRuntime.Kind previous = TRUSTED_DEDICATED.get(type);
        // A type keeps the kind it was first trusted as. Asking for a different kind returns false
        // instead of switching the patch type.
        if (previous != null && previous != kind) {
            return false;
        }
        // Every non-spider kind, EXTENDED_HUMANOID included, takes the humanoid path with the
        // biped armature.
        boolean registered = kind == RendererDiscoveryRuntime.Kind.VANILLA_SPIDER
                ? registerVerifiedRuntimeSpider(type)
                : registerVerifiedRuntimeHumanoid(type);
        if (registered) {
            TRUSTED_DEDICATED.put(type, kind);
        }
        return registered;
    }

    public static synchronized boolean isOwnedByEfpi(EntityType<?> type) {
        // True only for owned types that are not marked external; null is never owned.
        return type != null && OWNED.contains(type) && !EXTERNALLY_PATCHED.contains(type);
    }

    public static synchronized boolean isExternallyPatched(EntityType<?> type) {
        // A null type counts as externally patched.
        return type == null || EXTERNALLY_PATCHED.contains(type);
    }

    /**
     * Marks every owned type as rejected until a runtime registration
     * validates it again.
     */
    public static synchronized void beginClientRendererScan() {
        // Only a successful registerVerifiedRuntimeHumanoid or registerVerifiedRuntimeSpider call
        // clears these rejections, so owned types that are not registered again after the scan
        // stay disabled.
        RUNTIME_REJECTED.addAll(OWNED);
    }

    public static synchronized boolean mayPrepareRenderer(EntityType<?> type) {
        // Checks only the player exclusion, local exclusion and settings, not ownership or
        // existing providers.
        if (type == null || type == EntityType.PLAYER) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return !isLocallyExcluded(id) && NeoForgeServerSettings.canRegister(id);
    }

    /**
     * Registers a humanoid patch provider for the type with the biped armature.
     */
    public static synchronized boolean registerVerifiedRuntimeHumanoid(EntityType<?> type) {
        return registerVerifiedRuntimeHumanoid(type, null);
    }

    /** Registers a humanoid patch provider for the type, optionally with a custom armature. */
    public static synchronized boolean registerVerifiedRuntimeHumanoid(
            EntityType<?> type,
            AssetAccessor<? extends Armature> armatureOverride) {
        // External types and datapack overrides are refused. If either reflected field is not a
        // Map, the call returns false without rejecting the type.
        if (!mayPrepareRenderer(type) || EXTERNALLY_PATCHED.contains(type)) {
            return false;
        }
        try {
            Map<EntityType<?>, Function<Entity, EntityPatch<?>>> providers = providerMap("capabilities");
            Map<EntityType<?>, Function<Entity, EntityPatch<?>>> datapacks = providerMap("datapackCapabilities");
            if (providers == null || datapacks == null || datapacks.containsKey(type)) {
                return false;
            }
            // A type owned as a spider cannot be switched to a humanoid here.
            if (SPIDER_OWNED.contains(type)) {
                return false;
            }
            // An existing provider is reused only if it is one of the remembered lambdas; a
            // foreign one rejects the type. Reuse keeps the call repeatable, which recovery relies
            // on.
            if (providers.containsKey(type)) {
                if (!isOurFactory(type, providers.get(type))) {
                    RUNTIME_REJECTED.add(type);
                    return false;
                }
            } else {
                Function<Entity, EntityPatch<?>> factory = entity -> entity instanceof LivingEntity mob
                        && isSafePatchTarget(mob)
                        ? new NeoForgeLightweightHumanoidPatch<>(mob)
                        : null;
                providers.put(type, factory);
                rememberFactory(type, factory);
            }
            // Ownership is set before the armature is registered, so if that registration throws,
            // the type ends up owned but rejected.
            OWNED.add(type);
            AssetAccessor<? extends Armature> armatureToUse = armatureOverride == null
                    ? Armatures.BIPED
                    : armatureOverride;
            Armatures.registerEntityTypeArmature(type, armatureToUse);
            // Only overrides are stored. A later call with null leaves an earlier override in
            // place, and recovery will reuse it.
            if (armatureOverride != null) {
                RUNTIME_ARMATURES.put(type, armatureOverride);
            }
            // Success clears any earlier rejection, including one set by beginClientRendererScan.
            RUNTIME_REJECTED.remove(type);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            RUNTIME_REJECTED.add(type);
            LOGGER.warn("EFPI client runtime patch registration skipped for {}", type, exception);
            return false;
        }
    }

    /** Registers a spider patch provider for the type with the spider armature. */
    public static synchronized boolean registerVerifiedRuntimeSpider(EntityType<?> type) {
        if (!mayPrepareRenderer(type) || EXTERNALLY_PATCHED.contains(type)) {
            return false;
        }
        try {
            Map<EntityType<?>, Function<Entity, EntityPatch<?>>> providers = providerMap("capabilities");
            Map<EntityType<?>, Function<Entity, EntityPatch<?>>> datapacks = providerMap("datapackCapabilities");
            if (providers == null || datapacks == null || datapacks.containsKey(type)) {
                return false;
            }
            // A type owned as a humanoid cannot become a spider. Unowned types and spider-owned
            // types may proceed.
            if (OWNED.contains(type) && !SPIDER_OWNED.contains(type)) {
                return false;
            }
            if (providers.containsKey(type)) {
                if (!isOurFactory(type, providers.get(type))) {
                    RUNTIME_REJECTED.add(type);
                    return false;
                }
            } else {
                Function<Entity, EntityPatch<?>> factory = entity -> entity instanceof LivingEntity mob
                        && isSafePatchTarget(mob)
                        ? new NeoForgeLightweightSpiderPatch<>(mob)
                        : null;
                providers.put(type, factory);
                rememberFactory(type, factory);
            }
            // Unlike the humanoid path, the armature is registered before ownership is recorded,
            // so a throw here adds the type to RUNTIME_REJECTED without changing OWNED.
            Armatures.registerEntityTypeArmature(type, Armatures.SPIDER);
            OWNED.add(type);
            SPIDER_OWNED.add(type);
            RUNTIME_REJECTED.remove(type);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOGGER.warn("EFPI spider patch registration skipped {}", type, exception);
            RUNTIME_REJECTED.add(type);
            return false;
        }
    }

    /**
     * Marks an owned type as rejected at runtime.
     */
    public static synchronized void rejectRuntimeCompatibility(EntityType<?> type) {
        if (type != null && OWNED.contains(type)) {
            RUNTIME_REJECTED.add(type);
        }
    }

    /**
     * Revalidates every owned, non-rejected provider after joining a world and
     * restores providers that are missing; foreign or unreadable ones reject
     * the type.
     */
    public static synchronized void recoverClientRegistrationsOnWorldJoin() {
        // Recovery runs only while local automatic compatibility is enabled; otherwise every set
        // is left unchanged.
        if (!NeoForgeServerSettings.isLocalAutomaticCompatibilityEnabled()) {
            return;
        }
        int recovered = 0;
        // Iterates over a copy of OWNED because the registration calls below write to it.
        for (EntityType<?> type : new HashSet<>(OWNED)) {
            if (RUNTIME_REJECTED.contains(type)) {
                continue;
            }
            try {
                Map<EntityType<?>, Function<Entity, EntityPatch<?>>> providers = providerMap("capabilities");
                Map<EntityType<?>, Function<Entity, EntityPatch<?>>> datapacks = providerMap("datapackCapabilities");
                if (providers == null || datapacks == null || datapacks.containsKey(type)) {
                    RUNTIME_REJECTED.add(type);
                    continue;
                }
                // A present provider of ours is registered again to refresh its armature and clear
                // any rejection. It is not counted as recovered.
                if (providers.containsKey(type)) {
                    if (!isOurFactory(type, providers.get(type))) {
                        RUNTIME_REJECTED.add(type);
                        continue;
                    }
                    if (SPIDER_OWNED.contains(type)) {
                        registerVerifiedRuntimeSpider(type);
                        continue;
                    }
                    registerVerifiedRuntimeHumanoid(type, RUNTIME_ARMATURES.get(type));
                    continue;
                }
                // A missing provider is rebuilt with the kind and any custom armature it had
                // before. Only a true result is counted.
                boolean restored = SPIDER_OWNED.contains(type)
                        ? registerVerifiedRuntimeSpider(type)
                        : registerVerifiedRuntimeHumanoid(type, RUNTIME_ARMATURES.get(type));
                if (restored) {
                    recovered++;
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                RUNTIME_REJECTED.add(type);
                LOGGER.warn("EFPI could not revalidate the patch provider for {} after world join", type, exception);
            }
        }
        if (recovered > 0) {
            LOGGER.info("EFPI recovered {} NeoForge compatibility provider(s) after world join", recovered);
        }
    }

    /**
     * Restores the missing provider of one owned type before an entity of that
     * type joins; otherwise the type is rejected.
     */
    public static synchronized void recoverClientProviderBeforeEntityJoin(EntityType<?> type) {
        // Only owned, non-rejected types are handled, and only while local automatic compatibility
        // is enabled.
        if (type == null
                || !NeoForgeServerSettings.isLocalAutomaticCompatibilityEnabled()
                || !OWNED.contains(type)
                || RUNTIME_REJECTED.contains(type)) {
            return;
        }
        try {
            Map<EntityType<?>, Function<Entity, EntityPatch<?>>> providers = providerMap("capabilities");
            Map<EntityType<?>, Function<Entity, EntityPatch<?>>> datapacks = providerMap("datapackCapabilities");
            if (providers == null || datapacks == null || datapacks.containsKey(type)) {
                RUNTIME_REJECTED.add(type);
                return;
            }
            // An existing provider is left untouched: one of ours needs nothing, and a foreign one
            // rejects the type.
            if (providers.containsKey(type)) {
                if (!isOurFactory(type, providers.get(type))) {
                    RUNTIME_REJECTED.add(type);
                }
                return;
            }
            // Unlike world-join recovery, a failed restore here always rejects the type.
            boolean restored = SPIDER_OWNED.contains(type)
                    ? registerVerifiedRuntimeSpider(type)
                    : registerVerifiedRuntimeHumanoid(type, RUNTIME_ARMATURES.get(type));
            if (restored) {
                LOGGER.info("EFPI recovered NeoForge provider before saved entity joined: {}", type);
            } else {
                RUNTIME_REJECTED.add(type);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            RUNTIME_REJECTED.add(type);
            LOGGER.warn("EFPI could not recover provider before saved entity joined: {}", type, exception);
        }
    }

    private static void rememberFactory(EntityType<?> type, Object factory) {
        if (type == null || factory == null) {
            return;
        }
        // Per-type identity sets only grow, so every factory ever created for a type keeps
        // counting as ours.
        PREVIOUS_FACTORIES.computeIfAbsent(type, ignored -> Collections.newSetFromMap(new IdentityHashMap<>()))
                .add(factory);
    }

    private static boolean isOurFactory(EntityType<?> type, Object factory) {
        // Uses identity rather than equals: a separately created lambda with the same behaviour
        // does not match.
        return factory != null
                && PREVIOUS_FACTORIES.containsKey(type)
                && PREVIOUS_FACTORIES.get(type).contains(factory);
    }

    private static boolean isLocallyExcluded(ResourceLocation id) {
        return NeoForgeServerSettings.isLocalSafetyExcluded(id);
    }

    private static boolean isSafePatchTarget(LivingEntity entity) {
        // Evaluated per entity when a factory runs. Settings must allow the type id at that
        // moment, and canAttach receives the cached class-level multipart flag plus a method
        // reference to the entity's isMultipartEntity.
        return NeoForgeServerSettings.allows(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()))
                && AutomaticPatchSafety.canAttach(
                true,
                STRUCTURAL_MULTIPART.get(entity.getClass()),
                entity::isMultipartEntity);
    }

    private static Map<EntityType<?>, Function<Entity, EntityPatch<?>>> providerMap(String name)
            throws ReflectiveOperationException {
        // Reads a private field of the provider singleton by name and throws if the field is
        // absent. It returns null when the value is not a Map; otherwise the unchecked cast
        // assumes the key and value types.
        Field field = CommonEntityPatchProvider.class.getDeclaredField(name);
        field.setAccessible(true);
        Object object = field.get(CommonEntityPatchProvider.INSTANCE);
        return object instanceof Map<?, ?> map
                ? (Map<EntityType<?>, Function<Entity, EntityPatch<?>>>) map
                : null;
    }

    private NeoForgeAutoCompatibility() {
    }
}
