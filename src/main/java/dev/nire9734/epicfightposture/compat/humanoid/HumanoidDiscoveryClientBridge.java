package dev.nire9734.epicfightposture.compat.humanoid;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * Narrow receiver that forwards discovery scan nonces to the installed
 * handler. It does not inspect entities, create report packets, or scan
 * registries itself.
 */
public final class HumanoidDiscoveryClientBridge {
    /**
     * Starts as a no-op so nonces received before installation are dropped.
     */
    private static volatile Consumer<UUID> handler = nonce -> {
    };

    public static void install(Consumer<UUID> clientHandler) {
        // Installing null resets to the no-op rather than storing null.
        handler = clientHandler == null ? nonce -> {
        } : clientHandler;
    }

    public static void handle(UUID nonce) {
        // Null nonces never reach the handler.
        if (nonce != null) {
            handler.accept(nonce);
        }
    }

    private HumanoidDiscoveryClientBridge() {
    }
}
