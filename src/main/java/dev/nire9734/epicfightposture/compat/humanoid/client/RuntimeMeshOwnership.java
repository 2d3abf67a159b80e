/*
 * Counts, per thread, how deeply calls to callOwned are nested, so code run inside the supplier
 * can ask isOwnedConstruction whether it is inside one.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Tracks, per thread, whether code is running inside {@link #callOwned}.
 */
public final class RuntimeMeshOwnership {
    private static final ThreadLocal<Integer> CONSTRUCTION_DEPTH = ThreadLocal.withInitial(() -> 0);

    public static <T> T callOwned(Supplier<T> operation) {
        Objects.requireNonNull(operation, "operation");
        int previousDepth = CONSTRUCTION_DEPTH.get();
        CONSTRUCTION_DEPTH.set(previousDepth + 1);
        try {
            return operation.get();
        } finally {
            // The outermost exit removes the thread-local entry instead of storing 0, and inner
            // exits restore the previous depth, so nesting unwinds correctly even when the
            // supplier throws.
            if (previousDepth == 0) {
                CONSTRUCTION_DEPTH.remove();
            } else {
                CONSTRUCTION_DEPTH.set(previousDepth);
            }
        }
    }

    public static boolean isOwnedConstruction() {
        return CONSTRUCTION_DEPTH.get() > 0;
    }

    private RuntimeMeshOwnership() {
    }
}
