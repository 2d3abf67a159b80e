/*
 * The client's mirror of the posture the server syncs, one entry per entity network id. The
 * network handler writes it and the render thread reads it, so it lives in a concurrent map of
 * immutable entries. Each entry remembers the entity's UUID, and get and remove ignore an entry
 * whose UUID differs, so a reused network id never shows or loses another entity's posture.
 */
package dev.nire9734.epicfightposture.client;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientPostureStore {
    private static final Map<Integer, Entry> ENTRIES = new ConcurrentHashMap<>();

    /** One synced posture reading; a new reading replaces the entry rather than changing it. */
    public static final class Entry {
        public final float current;
        public final float max;
        public final boolean broken;
        private final UUID uuid;

        private Entry(UUID uuid, float current, float max, boolean broken) {
            this.uuid = uuid;
            this.current = current;
            this.max = max;
            this.broken = broken;
        }

        /**
         * current / max clamped to 0..1. A max that is not positive, or a NaN ratio, gives 0: 5 of
         * 20 gives 0.25, 30 of 20 gives 1.
         */
        public float percent() {
            if (!(max > 0.0F)) {
                return 0.0F;
            }
            float ratio = current / max;
            return ratio >= 1.0F ? 1.0F : ratio > 0.0F ? ratio : 0.0F;
        }
    }

    /** Stores the latest reading for the entity, replacing whatever the id held before. */
    public static void update(int entityId, UUID uuid, float current, float max, boolean broken) {
        ENTRIES.put(entityId, new Entry(uuid, current, max, broken));
    }

    /** Removes the entry only when it belongs to the same UUID. */
    public static void remove(int entityId, UUID uuid) {
        ENTRIES.computeIfPresent(entityId, (id, entry) -> Objects.equals(entry.uuid, uuid) ? null : entry);
    }

    /** Null when the id has no entry or its entry belongs to another UUID. */
    public static Entry get(int entityId, UUID uuid) {
        Entry entry = ENTRIES.get(entityId);
        return entry != null && Objects.equals(entry.uuid, uuid) ? entry : null;
    }

    public static void clear() {
        ENTRIES.clear();
    }

    private ClientPostureStore() {
    }
}
