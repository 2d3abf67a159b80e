/*
 * Records entity types whose guard-break renderer threw. The set is shared process-wide, checked
 * per exact type, and emptied by clear.
 */
package dev.nire9734.epicfightposture;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-local set of entity types whose guard-break renderer failed in this session. A resource
 * reload clears it so the renderers are retried.
 */
public final class SpecialRenderFailures {
    /**
     * ConcurrentHashMap rejects null keys, so both lookups test for null first. Adds, checks and
     * clears need no extra locking.
     */
    private static final Set<Object> DISABLED = ConcurrentHashMap.newKeySet();

    /** Whether the guard-break renderer for the exact entity type is disabled in this session. */
    public static boolean isDisabled(Object entityType) {
        return entityType != null && DISABLED.contains(entityType);
    }

    /** Disables one entity type; returns true only the first time. */
    public static boolean disable(Object entityType) {
        return entityType != null && DISABLED.add(entityType);
    }

    /** Retry all renderers. */
    public static void clear() {
        DISABLED.clear();
    }

    private SpecialRenderFailures() {}
}
