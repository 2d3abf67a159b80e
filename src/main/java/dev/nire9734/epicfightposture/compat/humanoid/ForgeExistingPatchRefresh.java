/*
 * Attaches lightweight Epic Fight patches to mobs that are already loaded on the server, going
 * through every loaded mob in every level. refresh keeps only mobs whose type is in the given set,
 * has compatibility enabled (so this mod registered it) and has its Epic Fight patch registered
 * in Epic Fight's provider maps. It then calls install for each mob that has no patch or
 * only a plain GlobalMobPatch fallback. install edits the mob's Forge capability dispatcher
 * through the two reflected fields, checks the result, and rolls the change back on failure.
 * resolveReflection must succeed before any install runs, and it caches its fields for later
 * calls.
 */
package dev.nire9734.epicfightposture.compat.humanoid;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.compat.spider.LightweightSpiderPatch;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.capabilities.CapabilityDispatcher;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.GlobalMobPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.provider.EntityPatchProvider;

/**
 * Attaches EFPI's lightweight Epic Fight patches to already loaded mobs by editing their Forge capability dispatcher.
 */
final class ForgeExistingPatchRefresh {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Both fields are set together by resolveReflection; reflectionUnavailable is latched true
     * after one failed lookup, so later refreshes return a failure without trying again.
     */
    private static Field dispatcherField;
    private static Field providersField;
    private static boolean reflectionUnavailable;

    static RendererDiscoveryRuntime.LiveRefresh refresh(final MinecraftServer server,
                                                        final Set<ResourceLocation> affectedTypes) {
        // A null server or a failing m_18695_ check is reported as one failure with zero updates;
        // an empty type set returns (0, 0) before reflection is touched.
        if (server == null || !server.m_18695_()) {
            LOGGER.warn("EFPI live Forge patch refresh skipped: not on the server thread");
            return new RendererDiscoveryRuntime.LiveRefresh(0, 1);
        }
        if (affectedTypes.isEmpty()) return new RendererDiscoveryRuntime.LiveRefresh(0, 0);
        if (!resolveReflection()) return new RendererDiscoveryRuntime.LiveRefresh(0, 1);

        // Ids that are not in the entity type registry are dropped silently; if none resolve,
        // every loaded mob is still visited but none matches.
        final Set<EntityType<?>> targets = new HashSet<>();
        for (final ResourceLocation id : affectedTypes) {
            final EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            if (type != null) targets.add(type);
        }

        // All counters feed the summary log line, but only updated and failed are returned to the
        // caller.
        int updated = 0;
        int failed = 0;
        int loadedMobs = 0;
        int compatibleMobs = 0;
        int ownedMobs = 0;
        int alreadyPatched = 0;
        int replaceableFallbacks = 0;
        for (final ServerLevel level : server.m_129785_()) {
            for (final Entity entity : level.m_8583_()) {
                // Entities that are not a Mob, and mobs for which m_213877_ is true, are skipped
                // before any counting.
                if (!(entity instanceof Mob mob) || mob.m_213877_()) continue;
                loadedMobs++;
                if (!targets.contains(mob.m_6095_())
                        || !VanillaHumanoidCompat.isCompatibilityEnabled(mob.m_6095_())) {
                    continue;
                }
                compatibleMobs++;
                if (!EpicFightPatchOwnership.hasRegisteredPatch(mob.m_6095_())) {
                    continue;
                }
                ownedMobs++;
                final EntityPatch<?> existing = EpicFightCapabilities.getEntityPatch(mob, EntityPatch.class);
                // The exact class is compared, so a subclass of GlobalMobPatch counts as a real
                // patch and is kept; only a plain GlobalMobPatch or no patch at all is replaced.
                if (existing != null && existing.getClass() != GlobalMobPatch.class) {
                    alreadyPatched++;
                    LOGGER.debug("EFPI kept existing Epic Fight patch {} for {} ({})",
                            existing.getClass().getName(), mob.m_6095_(), mob.m_20148_());
                    continue;
                }
                // A non-null existing patch here is the fallback, and install must find and
                // overwrite its provider rather than append a new one.
                if (existing != null) replaceableFallbacks++;
                // install either returns true or throws, so one mob's failure is counted and
                // logged, and the loop goes on to the next mob.
                try {
                    if (install(mob, level, existing)) {
                        updated++;
                    }
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    failed++;
                    LOGGER.warn("EFPI could not attach a live Epic Fight patch to {} ({})",
                            mob.m_6095_(), mob.m_20148_(), exception);
                }
            }
        }
        LOGGER.info("EFPI Forge live patch refresh: {} loaded mobs, {} compatibility-enabled, {} EFPI-owned, {} replaceable fallback patches, {} retained patches, {} updated, {} failed",
                loadedMobs, compatibleMobs, ownedMobs, replaceableFallbacks, alreadyPatched,
                updated, failed);
        return new RendererDiscoveryRuntime.LiveRefresh(updated, failed);
    }

    private static boolean install(final Mob mob, final ServerLevel level,
                                   final EntityPatch<?> previousPatch) throws ReflectiveOperationException {
        // A fresh provider is built for each mob; if it yields neither lightweight patch type, the
        // exception reaches refresh as a counted failure before the dispatcher is touched.
        final EntityPatchProvider provider = new EntityPatchProvider(mob);
        final EntityPatch<?> candidate = provider.get();
        if (!(candidate instanceof LightweightHumanoidPatch) && !(candidate instanceof LightweightSpiderPatch)) {
            throw new IllegalStateException("EFPI registry no longer produces its lightweight patch");
        }

        @SuppressWarnings("unchecked")
        final LivingEntityPatch<LivingEntity> patch = (LivingEntityPatch<LivingEntity>) candidate;
        // onConstructed runs before the provider is made visible, so a failure here leaves the mob
        // unchanged.
        patch.onConstructed(mob);
        final CapabilityDispatcher previousDispatcher =
                (CapabilityDispatcher) dispatcherField.get(mob);
        final ICapabilityProvider[] previousProviders;
        // With no dispatcher, a new one holding only this provider takes its place; on rollback
        // the field goes back to null.
        if (previousDispatcher == null) {
            previousProviders = null;
            final CapabilityDispatcher appended = new CapabilityDispatcher(
                    Map.of(new ResourceLocation("epicfight_posture_integration", "live_entity_patch"), provider),
                    List.of());
            dispatcherField.set(mob, appended);
        } else {
            // The original array is kept for rollback; the edit works on a copy, and the copy is
            // swapped in with one field write.
            previousProviders = (ICapabilityProvider[]) providersField.get(previousDispatcher);
            if (previousProviders == null) {
                throw new IllegalStateException("Forge capability provider array unavailable");
            }
            int replacementIndex = -1;
            // The fallback provider is found by checking that its get() returns the same instance
            // as the existing patch; exactly one match is required, and zero or several throw
            // before anything is changed.
            if (previousPatch != null) {
                for (int index = 0; index < previousProviders.length; index++) {
                    if (previousProviders[index] instanceof EntityPatchProvider previousProvider
                            && previousProvider.get() == previousPatch) {
                        if (replacementIndex != -1) {
                            throw new IllegalStateException("Multiple Epic Fight fallback providers found");
                        }
                        replacementIndex = index;
                    }
                }
                if (replacementIndex == -1) {
                    throw new IllegalStateException("Cannot identify the original Epic Fight fallback provider");
                }
            }
            // The array grows only when appending. Example: with 3 providers and the fallback at
            // index 1, the copy has length 3 and slot 1 replaced; with no fallback it has length 4
            // and the new provider at index 3.
            final ICapabilityProvider[] expanded = Arrays.copyOf(previousProviders,
                    previousProviders.length + (replacementIndex < 0 ? 1 : 0));
            if (replacementIndex >= 0) {
                expanded[replacementIndex] = provider;
            } else {
                expanded[previousProviders.length] = provider;
            }
            providersField.set(previousDispatcher, expanded);
        }
        try {
            // After the swap, the normal capability lookup must return this exact candidate; then
            // onJoinWorld runs with a newly built join event for this level, and the patch must
            // report itself initialized.
            if (EpicFightCapabilities.getEntityPatch(mob, EntityPatch.class) != candidate) {
                throw new IllegalStateException("New Epic Fight patch is not visible to capability lookups");
            }
            patch.onJoinWorld(mob, new EntityJoinLevelEvent(mob, level, true));
            if (!patch.isInitialized()) {
                throw new IllegalStateException("New Epic Fight patch did not initialize");
            }
            return true;
        } catch (final RuntimeException | Error failure) {
            if (previousDispatcher == null) {
                dispatcherField.set(mob, null);
            } else {
                providersField.set(previousDispatcher, previousProviders);
            }
            throw failure;
        }
    }

    /**
     * Synchronized so that only one caller does the lookup; the static fields are assigned only
     * after both lookups and setAccessible calls succeed, so a partial failure leaves them null.
     */
    private static synchronized boolean resolveReflection() {
        if (reflectionUnavailable) return false;
        if (dispatcherField != null && providersField != null) return true;
        try {
            final Field dispatcher = CapabilityProvider.class.getDeclaredField("capabilities");
            final Field providers = CapabilityDispatcher.class.getDeclaredField("caps");
            dispatcher.setAccessible(true);
            providers.setAccessible(true);
            dispatcherField = dispatcher;
            providersField = providers;
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            reflectionUnavailable = true;
            LOGGER.warn("EFPI cannot safely update existing Forge mobs without capability dispatcher access",
                    exception);
            return false;
        }
    }

    private ForgeExistingPatchRefresh() {
    }
}
