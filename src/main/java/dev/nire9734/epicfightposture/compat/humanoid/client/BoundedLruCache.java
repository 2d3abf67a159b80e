/*
 * A map that keeps at most a fixed number of entries and, once a put takes it past that number,
 * evicts the entry least recently read or written. It is a LinkedHashMap in access order, so a
 * get counts as a use. Like LinkedHashMap it is not thread-safe, and in access order even get
 * changes it, so callers hold a lock around every access.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import java.util.LinkedHashMap;
import java.util.Map;

final class BoundedLruCache<K, V> extends LinkedHashMap<K, V> {
    private final int maxEntries;

    BoundedLruCache(int maxEntries) {
        super(16, 0.75F, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxEntries;
    }
}
