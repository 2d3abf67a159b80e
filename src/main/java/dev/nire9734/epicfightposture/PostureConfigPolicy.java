package dev.nire9734.epicfightposture;

import java.util.Set;

public final class PostureConfigPolicy {
    public static boolean allowsAutomatic(boolean compatibilityEnabled, String namespace,
            Set<String> allowlist, Set<String> denylist) {
        if (!compatibilityEnabled || namespace == null) return false;
        // The minecraft namespace is always allowed when compatibility is on, whatever the lists
        // say.
        if ("minecraft".equals(namespace)) return true;
        // The denylist is checked before the allowlist, so it wins when a namespace is in both.
        if (denylist.contains(namespace)) return false;
        return allowlist.isEmpty() || allowlist.contains(namespace);
    }

    /**
     * Owned types are blocked whenever their owner may not be auto-supported; a null id is never
     * blocked.
     */
    public static <T> boolean blocksPosture(T entityId, Set<T> entityBlacklist,
            boolean efpiOwned, boolean automaticAllowedForOwner) {
        return entityId != null
                && (entityBlacklist.contains(entityId) || efpiOwned && !automaticAllowedForOwner);
    }

    /**
     * True only when the minimum parry percent is above the maximum; equal values and NaN on
     * either side are not inverted.
     */
    public static boolean isParryRangeInverted(double maxPercent, double minPercent) {
        return minPercent > maxPercent;
    }

    private PostureConfigPolicy() {
    }
}
