/*
 * Reinstalls or finishes the Epic Fight patches of live mobs whose entity type IDs are passed in,
 * and reports how many mobs were updated and how many failed. refresh checks the thread and
 * resolves the IDs to registered types. It then walks every entity in every server level and hands
 * each qualifying mob to refreshMob. refreshMob either initializes an existing lightweight patch
 * or swaps in a fresh provider, and initialize runs construction and then world-join.
 */
package dev.nire9734.epicfightposture.neoforge.compat;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.compat.humanoid.RendererDiscoveryRuntime;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.attachment.AttachmentType;

import org.slf4j.Logger;

import yesman.epicfight.registry.entries.EpicFightAttachmentTypes;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.GlobalMobPatch;
import yesman.epicfight.world.capabilities.provider.AttachmentEntityPatchProvider;

/**
 * Refreshes the Epic Fight patches of live mobs whose types are affected.
 *
 * <p>Candidates are replaced only after the new attachment is known to expose
 * one of the lightweight patches; the previous attachment is restored if the
 * replacement initializer throws.</p>
 */
public final class NeoForgeExistingPatchRefresh {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static RendererDiscoveryRuntime.LiveRefresh refresh(
            MinecraftServer server,
            Set<ResourceLocation> affectedTypes
    ) {
        // Off the server thread nothing is touched, and the call is reported as one failure with
        // zero updates, so callers see (0, 1) rather than a silent no-op.
        if (server == null || !server.isSameThread()) {
            LOGGER.warn("EFPI live NeoForge patch refresh skipped: not on the server thread");
            return new RendererDiscoveryRuntime.LiveRefresh(0, 1);
        }
        // An empty set skips the world scan and reports (0, 0).
        if (affectedTypes.isEmpty()) {
            return new RendererDiscoveryRuntime.LiveRefresh(0, 0);
        }

        int updated = 0;
        int failed = 0;
        Set<EntityType<?>> targets = new HashSet<>();
        for (ResourceLocation id : affectedTypes) {
            // IDs with no registered entity type are dropped here without counting as failures;
            // the HashSet makes the per-entity check a single lookup.
            BuiltInRegistries.ENTITY_TYPE.getOptional(id).ifPresent(targets::add);
        }
        // The registry entry is cast through the raw type so getData and setData can be called
        // with the provider type that refreshMob works on.
        @SuppressWarnings({"unchecked", "rawtypes"})
        AttachmentType<AttachmentEntityPatchProvider> attachment =
                (AttachmentType) EpicFightAttachmentTypes.ENTITY_PATCH.get();

        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                // A mob is touched only if it is not removed, its type is one of the resolved
                // targets, and both NeoForgeAutoCompatibility checks pass for that type; anything
                // else is skipped without being counted.
                if (!(entity instanceof Mob mob) || mob.isRemoved()
                        || !targets.contains(mob.getType())
                        || !NeoForgeAutoCompatibility.isOwnedByEfpi(mob.getType())
                        || !NeoForgeAutoCompatibility.isEnabled(mob.getType())) {
                    continue;
                }
                // A runtime exception from one mob is counted and logged, and the scan moves on.
                // refreshMob also rethrows Error, which is not caught here and ends the whole
                // refresh.
                try {
                    if (refreshMob(mob, level, attachment)) updated++;
                } catch (RuntimeException e) {
                    failed++;
                    LOGGER.warn(
                            "EFPI could not initialize a live Epic Fight patch for {} ({})",
                            mob.getType(), mob.getUUID(), e);
                }
            }
        }
        // Logging only when something happened keeps a refresh that matched no mobs silent.
        if (updated > 0 || failed > 0) {
            LOGGER.info(
                    "EFPI NeoForge live patch refresh: {} existing mobs updated, {} failed",
                    updated, failed);
        }
        return new RendererDiscoveryRuntime.LiveRefresh(updated, failed);
    }

    private static boolean refreshMob(
            Mob mob,
            ServerLevel level,
            AttachmentType<AttachmentEntityPatchProvider> attachment
    ) {
        AttachmentEntityPatchProvider previous = mob.getData(attachment);
        EntityPatch<?> current = previous.getCapability();
        // A non-null patch counts as specific when its class is anything other than exactly
        // GlobalMobPatch, so GlobalMobPatch subclasses also take this branch. When there is
        // nothing to do, the branch returns false, and the caller counts that neither as updated
        // nor as failed.
        if (current != null && current.getClass() != GlobalMobPatch.class) {
            // Only one of our own patches that is still uninitialized needs
            // initializing; any other specific patch is left alone.
            return isOurPatch(current) && current.uninitialized()
                    && initialize(current, mob, level);
        }

        AttachmentEntityPatchProvider fresh = new AttachmentEntityPatchProvider(mob);
        EntityPatch<?> patch = fresh.getCapability();
        // The check runs before setData, so when the fresh provider yields some other patch, the
        // mob keeps its old attachment and the caller counts a failure.
        if (!isOurPatch(patch)) {
            throw new IllegalStateException("EFPI registry no longer produces its lightweight patch");
        }
        mob.setData(attachment, fresh);
        try {
            // initialize either returns true or throws, so a replaced mob that gets past this line
            // always counts as updated.
            return initialize(patch, mob, level);
        } catch (RuntimeException | Error e) {
            // Restore the previous attachment if replacement initialization fails.
            mob.setData(attachment, previous);
            throw e;
        }
    }

    private static boolean isOurPatch(EntityPatch<?> patch) {
        return patch instanceof NeoForgeLightweightHumanoidPatch<?>
                || patch instanceof NeoForgeLightweightSpiderPatch<?>;
    }

    /**
     * Calls onConstructed and then onJoinWorld with true, and throws if the patch still reports
     * uninitialized, so this method never returns false.
     */
    private static boolean initialize(EntityPatch<?> patch, Mob mob, ServerLevel level) {
        @SuppressWarnings("unchecked")
        EntityPatch<Mob> typed = (EntityPatch<Mob>) patch;
        typed.onConstructed(mob);
        typed.onJoinWorld(mob, level, true);
        if (typed.uninitialized()) {
            throw new IllegalStateException("New Epic Fight patch did not initialize");
        }
        return true;
    }

    private NeoForgeExistingPatchRefresh() {}
}
