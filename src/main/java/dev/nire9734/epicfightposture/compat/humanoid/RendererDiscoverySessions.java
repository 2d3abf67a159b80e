/*
 * Tracks, per operator id, the single outstanding discovery nonce and the server tick of that
 * operator's last post-reload request. issue overwrites any earlier nonce, so only the latest one
 * passes isPending or consume. Every method locks the instance, so both maps change together.
 */
package dev.nire9734.epicfightposture.compat.humanoid;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Server-owned operator-command sessions. An operator may have at most one pending discovery request;
 * issuing a request cancels and replaces any pending request.
 */
public final class RendererDiscoverySessions {
    private final Map<UUID, UUID> pending = new HashMap<>();
    private final Map<UUID, Integer> lastReloadTick = new HashMap<>();

    public synchronized UUID issue(UUID operator) {
        UUID nonce = UUID.randomUUID();
        pending.put(operator, nonce);
        return nonce;
    }

    /** Issues a post-reload request subject to the server-owned cooldown. A null return means the
     * preceding reload already requested discovery too recently. */
    public synchronized UUID issueAfterReload(UUID operator, int serverTick) {
        Integer last = lastReloadTick.get(operator);
        // Example with the cooldown of 20: after a request at tick 100, tick 119 returns null and
        // tick 120 issues. A tick below last, as after a counter reset, skips the cooldown.
        if (last != null && serverTick >= last
                && serverTick - last < RendererDiscoveryShared.RELOAD_REQUEST_COOLDOWN_TICKS) {
            return null;
        }
        lastReloadTick.put(operator, serverTick);
        return issue(operator);
    }

    public synchronized boolean isPending(UUID operator, UUID nonce) {
        UUID expected = pending.get(operator);
        return expected != null && expected.equals(nonce);
    }

    public synchronized boolean consume(UUID operator, UUID nonce) {
        // The pending entry is removed even when the nonce does not match, so any consume call
        // ends the request.
        UUID expected = pending.remove(operator);
        return expected != null && expected.equals(nonce);
    }

    public synchronized void clear(UUID operator) {
        pending.remove(operator);
        lastReloadTick.remove(operator);
    }
}
