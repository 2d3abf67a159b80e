/*
 * Static helper that reduces a list of prepared candidates to one value, so callers need only a
 * single null check for both absence and ambiguity; a null list counts as empty.
 */
package dev.nire9734.epicfightposture.neoforge.client;

import java.util.List;

/** Returns the sole prepared candidate, or null when there is none or more than one. */
public final class NeoForgeBackendSelection {
    public static <T> T unique(List<? extends T> prepared) {
        return prepared != null && prepared.size() == 1 ? prepared.get(0) : null;
    }

    private NeoForgeBackendSelection() {}
}
