/*
 * Sends each living entity's posture to the players tracking it, keeping one snapshot per entity
 * so unchanged states are not resent. syncPeriodic thins updates to one tick in four per entity,
 * syncNow sends when the state differs from the last one, and removeNow sends a removal only for
 * entities that had been synced. New trackers get a direct send outside this cache. When an entity
 * leaves a level, the server drops its cache entry and the client drops its stored posture.
 */
package dev.nire9734.epicfightposture.neoforge.network;

import dev.nire9734.epicfightposture.HookGuard;
import dev.nire9734.epicfightposture.NeoForgePostureServerEvents;
import dev.nire9734.epicfightposture.PostureEngine;
import dev.nire9734.epicfightposture.PostureTuning;
import dev.nire9734.epicfightposture.client.ClientPostureStore;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NeoForgePostureSync {
    private record Snapshot(float current, float max, boolean broken) {
        /**
         * Floats are compared by their bits, so NaN matches NaN while 0.0 and -0.0 count as
         * different. A null other means nothing was sent yet, so the result is false.
         */
        boolean same(Snapshot other) {
            return other != null && Float.floatToIntBits(current) == Float.floatToIntBits(other.current)
                    && Float.floatToIntBits(max) == Float.floatToIntBits(other.max)
                    && broken == other.broken;
        }
    }

    /**
     * Holds the last snapshot sent per entity; weak keys let unloaded entities drop out without
     * keeping them alive.
     */
    private static final Map<LivingEntity, Snapshot> LAST = new WeakHashMap<>();
    private static boolean registered;

    /**
     * The registered flag under synchronized makes repeated calls add the listeners only once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(PlayerEvent.StartTracking.class, event -> HookGuard.run("start tracking", () -> onStartTracking(event)));
        NeoForge.EVENT_BUS.addListener(NeoForgePostureSync::onLeave);
    }

    public static void syncPeriodic(LivingEntity mob, PostureEngine.SyncState state) {
        // Each entity syncs on one tick in four, offset by its id so entities spread across ticks.
        // For example, with id 6, tick 2 gives 8 mod 4 = 0 and sends, and tick 3 gives 1 and
        // skips. floorMod keeps the result in 0 to 3 even if the sum overflows to a negative
        // value.
        if (Math.floorMod(mob.tickCount + mob.getId(), PostureTuning.SYNC_INTERVAL_TICKS) != 0) {
            return;
        }
        // A null state on a sync tick means the entity no longer has posture, so a removal goes
        // out instead.
        if (state == null) {
            removeNow(mob);
            return;
        }
        syncNow(mob, state);
    }

    public static void syncNow(LivingEntity mob, PostureEngine.SyncState state) {
        if (state == null || mob.level().isClientSide()) {
            return;
        }
        Snapshot next = new Snapshot(state.current(), state.max(), state.broken());
        if (next.same(LAST.get(mob))) {
            return;
        }
        // The cache is updated before sending, so a repeat call with the same values sends
        // nothing.
        LAST.put(mob, next);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                mob,
                packet(mob, next, true)
        );
    }

    public static void removeNow(LivingEntity mob) {
        // Sends a removal only if a state had been sent before, reusing the cached values with
        // present set to false.
        Snapshot old = LAST.remove(mob);
        if (old != null && !mob.level().isClientSide()) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    mob,
                    packet(mob, old, false)
            );
        }
    }

    /**
     * A new tracker gets the current state sent straight to it, ignoring LAST, because the dedup
     * check would otherwise skip a state that has not changed.
     */
    private static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof LivingEntity mob)) {
            return;
        }
        PostureEngine.SyncState state = NeoForgePostureServerEvents.stateForTracking(mob);
        if (state != null) {
            Snapshot snapshot = new Snapshot(state.current(), state.max(), state.broken());
            PacketDistributor.sendToPlayer(player, packet(mob, snapshot, true));
        }
    }

    private static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof LivingEntity mob)) return;
        // On the client the leave only clears the local posture entry; on the server it drops the
        // sync cache and the engine's state for the entity.
        if (event.getLevel().isClientSide()) {
            ClientPostureStore.remove(mob.getId(), mob.getUUID());
        } else {
            LAST.remove(mob);
            NeoForgePostureServerEvents.forget(mob);
        }
    }

    private static PostureStatePayload packet(LivingEntity mob, Snapshot value, boolean present) {
        return new PostureStatePayload(
                mob.getId(),
                mob.getUUID(),
                value.current(),
                value.max(),
                value.broken(),
                present
        );
    }

    private NeoForgePostureSync() {
    }
}
