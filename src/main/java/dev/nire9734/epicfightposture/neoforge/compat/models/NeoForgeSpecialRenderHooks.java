/*
 * Keeps per-thread counters, so nested replays are counted rather than just flagged. Each begin
 * call increments a counter and each scope's close decrements it once, and the query methods
 * report true while the count is above zero. Every opened scope must be closed, or the thread
 * stays marked as replaying.
 */
package dev.nire9734.epicfightposture.neoforge.compat.models;

/**
 * Tracks the per-thread nesting depth of layer replays and GeckoLib armor replays so render hooks
 * can tell whether one is in progress.
 */
public final class NeoForgeSpecialRenderHooks {
    private static final ThreadLocal<Integer> LAYER_DEPTH = ThreadLocal.withInitial(() -> 0);
    private static final ThreadLocal<Integer> GECKO_ARMOR_DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * The returned scope must be closed to undo this increment. For example, a depth of 2 from
     * nesting drops to 1 on the inner close, and replay still reports active.
     */
    static Scope beginLayerReplay() {
        LAYER_DEPTH.set(LAYER_DEPTH.get() + 1);
        return new Scope();
    }

    public static boolean isLayerReplayActive() {
        return LAYER_DEPTH.get() > 0;
    }

    static GeckoArmorScope beginGeckoArmorReplay() {
        GECKO_ARMOR_DEPTH.set(GECKO_ARMOR_DEPTH.get() + 1);
        return new GeckoArmorScope();
    }

    public static boolean isGeckoArmorReplayActive() {
        return GECKO_ARMOR_DEPTH.get() > 0;
    }

    static final class GeckoArmorScope implements AutoCloseable {
        private boolean closed;

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            int next = GECKO_ARMOR_DEPTH.get() - 1;
            // At zero the ThreadLocal entry is removed rather than set, so no per-thread value
            // remains; withInitial supplies 0 again on the next get.
            if (next <= 0) {
                GECKO_ARMOR_DEPTH.remove();
            } else {
                GECKO_ARMOR_DEPTH.set(next);
            }
        }
    }

    static final class Scope implements AutoCloseable {
        private boolean closed;

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            int next = LAYER_DEPTH.get() - 1;
            if (next <= 0) {
                LAYER_DEPTH.remove();
            } else {
                LAYER_DEPTH.set(next);
            }
        }
    }

    private NeoForgeSpecialRenderHooks() {
    }
}
