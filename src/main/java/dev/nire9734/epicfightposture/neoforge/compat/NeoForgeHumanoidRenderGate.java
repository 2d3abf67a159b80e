/*
 * Holds the set of types whose renderer has been verified and a pluggable per-mob state lookup. It
 * combines them with SpecialRenderFailures and NeoForgeSpecialRenderPolicy into one override
 * answer for a mob.
 */
package dev.nire9734.epicfightposture.neoforge.compat;

import dev.nire9734.epicfightposture.SpecialRenderFailures;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Decides whether a mob's special render override applies. The override stays
 * off for a type until its renderer has been verified.
 */
public final class NeoForgeHumanoidRenderGate {
    /**
     * A concurrent key set, so adds, clears and lookups need no outside locking.
     */
    private static final Set<EntityType<?>> VERIFIED =
            ConcurrentHashMap.newKeySet();
    private static volatile BiPredicate<Integer, UUID> serverStateResolver = (id, uuid) -> false;

    private NeoForgeHumanoidRenderGate() {}

    public static void installClientStateResolver(BiPredicate<Integer, UUID> resolver) {
        // Passing null restores the default that answers false for every mob, which keeps
        // shouldOverride false.
        serverStateResolver = resolver != null ? resolver : (id, uuid) -> false;
    }

    public static void startRendererReload() {
        // Clearing both leaves every type unverified and lifts earlier failure disables, so no
        // override happens for a type until verified is called for it again.
        VERIFIED.clear();
        SpecialRenderFailures.clear();
    }

    public static void verified(EntityType<?> type) {
        if (type != null) VERIFIED.add(type);
    }

    public static boolean shouldOverride(LivingEntity mob) {
        return mob != null
                && !SpecialRenderFailures.isDisabled(mob.getType())
                && NeoForgeSpecialRenderPolicy.shouldOverride(
                        mob.level().isClientSide(),
                        NeoForgeAutoCompatibility.isEnabled(mob.getType()),
                        VERIFIED.contains(mob.getType()),
                        serverStateResolver.test(mob.getId(), mob.getUUID()));
    }
}
