/*
 * Guesses from a node name whether it marks an attachment, such as a weapon, tool, effect or
 * marker, rather than a body part. It applies the same test along a list of names, and a single
 * hit decides.
 */
package dev.nire9734.epicfightposture.compat.humanoid.rig;

import java.util.Locale;
import java.util.Set;

public final class SourceNodeHeuristics {
    private static final Set<String> ATTACHMENT_TOKENS = Set.of(
            "weapon", "held", "item", "tool", "bow", "mace", "halberd", "sword", "shield", "spear", "axe", "hammer",
            "anchor", "chain", "particle", "trail", "effect", "socket", "marker"
    );

    public static boolean likelyAttachment(String name) {
        if (name == null || name.isBlank()) return false;
        // Splits camelCase at lower-to-upper boundaries before lowercasing, so "leftSwordTip"
        // becomes "left_sword_tip" and its word "sword" matches below. "handaxe" has no boundary
        // and is caught only by the suffix check on the compact form.
        String split = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        for (String token : split.split("[^a-z0-9]+")) if (ATTACHMENT_TOKENS.contains(token)) return true;
        String compact = split.replaceAll("[^a-z0-9]", "");
        // "bow" only matches as a prefix so names like "elbow" are not treated as attachments
        for (String token : ATTACHMENT_TOKENS) if (token.equals("bow") ? compact.equals(token) || compact.startsWith(token) : compact.equals(token) || compact.startsWith(token) || compact.endsWith(token)) return true;
        return false;
    }

    public static boolean pathHasAttachment(Iterable<String> names) {
        if (names == null) return false;
        for (String name : names) if (likelyAttachment(name)) return true;
        return false;
    }

    private SourceNodeHeuristics() {}
}
