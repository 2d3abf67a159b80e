/*
 * Turns raw config string lists into immutable lookup sets and maps, and resolves a per-mob
 * multiplier. Callers pass an idParser that returns an id or null, and an invalidEntry callback
 * that receives each rejected raw entry. multiplierFor reads the map that entityMultipliers
 * builds.
 */
package dev.nire9734.epicfightposture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

public final class PostureConfigEntries {
    public static <T> Set<T> entityBlacklist(List<? extends String> entries,
            Function<String, T> idParser, Consumer<String> invalidEntry) {
        Set<T> parsed = new HashSet<>();
        for (String raw : entries) {
            String normalized = raw == null ? "" : raw.trim();
            // Null or blank entries never reach the parser, and a null result from the parser also
            // marks the entry invalid.
            T id = normalized.isEmpty() ? null : idParser.apply(normalized);
            if (id == null) {
                invalidEntry.accept(raw);
            } else {
                parsed.add(id);
            }
        }
        return Set.copyOf(parsed);
    }

    public static <T> Map<T, Float> entityMultipliers(List<? extends String> entries,
            Function<String, T> idParser, Consumer<String> invalidEntry) {
        Map<T, Float> parsed = new HashMap<>();
        for (String raw : entries) {
            String entry = raw == null ? "" : raw.trim();
            // Entries have the form "id=multiplier".
            int separator = entry.lastIndexOf('=');
            // Rejects a missing '=', an '=' at index 0 and a trailing '=', so "=2" and "mob="
            // fail. Because lastIndexOf is used, "a=b=1" gives the id "a=b".
            if (separator <= 0 || separator == entry.length() - 1) {
                invalidEntry.accept(raw);
                continue;
            }

            String rawId = entry.substring(0, separator).trim();
            T id = rawId.isEmpty() ? null : idParser.apply(rawId);
            float multiplier;
            try {
                multiplier = Float.parseFloat(entry.substring(separator + 1).trim());
            } catch (NumberFormatException exception) {
                multiplier = Float.NaN;
            }

            // Unparsable text becomes NaN and "Infinity" is not finite, so both fail here. A
            // repeated id keeps its last valid value.
            if (id == null || !Float.isFinite(multiplier) || multiplier < 0.0F || multiplier > 100.0F) {
                invalidEntry.accept(raw);
            } else {
                parsed.put(id, multiplier);
            }
        }
        return Map.copyOf(parsed);
    }

    public static <T> float multiplierFor(T entityId, Map<T, Float> overrides, float global) {
        Float override = entityId == null ? null : overrides.get(entityId);
        // A null id falls back to the global value, and an override of 0.0 still takes precedence.
        return override != null ? override : global;
    }

    private PostureConfigEntries() {
    }
}
