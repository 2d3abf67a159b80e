package dev.nire9734.epicfightposture.compat.humanoid;

import java.util.Objects;
import java.util.Set;

final class ClientRuntimeCompatibilityReconciler {
    /**
     * Brings rejected in line with owned against verified; ids in rejected that are not owned are
     * left as they are.
     */
    static <T> void reconcile(Set<T> owned, Set<T> verified, Set<T> rejected) {
        Objects.requireNonNull(owned, "owned");
        Objects.requireNonNull(rejected, "rejected");
        // A null verified set counts as empty, so every owned id ends up rejected.
        Set<T> accepted = verified == null ? Set.of() : verified;

        // Every owned id not in the verified set is rejected, even when the
        // verified set is empty or missing.
        for (T id : owned) {
            if (accepted.contains(id)) {
                rejected.remove(id);
            } else {
                rejected.add(id);
            }
        }
    }

    private ClientRuntimeCompatibilityReconciler() {
    }
}
