/*
 * Holds the protocol version text as a single shared constant.
 */
package dev.nire9734.epicfightposture;

public final class NetworkProtocol {

    public static final String VERSION = "mod 3.3.0 or later";

    private NetworkProtocol() {
    }
}
