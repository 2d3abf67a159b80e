package dev.nire9734.epicfightposture.compat.humanoid.client;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Runs a renderer installation; if it fails, runs the reject callback and reports the failure,
 * with any rejection failure attached as suppressed.
 */
final class RendererRegistrationGuard {
    /**
     * Returns true only if the installation completes; on failure, reject always runs before the
     * failure is reported.
     */
    static boolean install(Runnable installation, Runnable reject, Consumer<Throwable> reportFailure) {
        Objects.requireNonNull(installation, "installation");
        Objects.requireNonNull(reject, "reject");
        Objects.requireNonNull(reportFailure, "reportFailure");
        try {
            installation.run();
            return true;
        } catch (Throwable failure) {
            try {
                reject.run();
            } catch (Throwable rejectionFailure) {
                // Skips the self-suppression case, which addSuppressed rejects with an exception,
                // for when reject rethrows the same throwable.
                if (rejectionFailure != failure) {
                    failure.addSuppressed(rejectionFailure);
                }
            }
            reportFailure.accept(failure);
            return false;
        }
    }

    private RendererRegistrationGuard() {
    }
}
