/*
 * Decides whether automatic compatibility applies to one entity id. It refuses the id when the
 * feature is disabled, when the id is null, lacks a colon or is blacklisted; the minecraft
 * namespace always passes, and any other namespace passes unless it is denied or missing from a
 * non-empty allowlist.
 */
package dev.nire9734.epicfightposture.neoforge.compat;

import java.util.List;

/**
 * Decides from the entity id, the blacklist and the mod allow/deny lists
 * whether automatic compatibility applies.
 */
public final class AutoCompatibilityRules {
    public static boolean allows(String entityId, boolean automaticEnabled, List<? extends String> entityBlacklist,
            List<? extends String> modAllowlist, List<? extends String> modDenylist) {
        if (!automaticEnabled
                || entityId == null
                || !entityId.contains(":")
                || entityBlacklist.contains(entityId)) {
            return false;
        }

        String namespace = entityId.substring(0, entityId.indexOf(':'));
        if ("minecraft".equals(namespace)) {
            return true;
        }
        if (modDenylist.contains(namespace)) {
            return false;
        }
        // An empty allowlist admits every namespace that is not denied. For example, "othermod:x"
        // passes with an allowlist of [] but fails with ["mod"].
        return modAllowlist.isEmpty() || modAllowlist.contains(namespace);
    }

    private AutoCompatibilityRules() {
    }
}
