/*
 * Holds the last version string the server reported until the client judges it once against its
 * own version with takeMismatch. receive and clear only overwrite the slot.
 */
package dev.nire9734.epicfightposture.client;

/**
 * The one-shot "the server runs a different build of the mod than your client" flag.
 *
 * <p>The pending version is a single last-wins slot rather than a queue: a newer report simply
 * replaces an older one.</p>
 */
public final class ServerVersionNotice {

    public static final String TRANSLATION_KEY = "epicfight_posture_integration.server_version_mismatch";

    public static final int MAX_VERSION_LENGTH = 64;

    /**
     * volatile, so a report written on one thread is seen by hasPending and takeMismatch on
     * another.
     */
    private static volatile String pendingServerVersion;

    private ServerVersionNotice() {}

    /** Stores the server's reported version until it is taken. */
    public static void receive(String serverVersion) {
        pendingServerVersion = serverVersion;
    }

    /** Whether a version is waiting to be judged (mismatch or not). */
    public static boolean hasPending() {
        return pendingServerVersion != null;
    }

    /**
     * Consumes a pending report: clears the slot and returns the server's identifier when it
     * differs from the given local version, {@code null} otherwise.
     */
    public static synchronized String takeMismatch(String localVersion) {
        String server = pendingServerVersion;
        if (server == null) {
            return null;
        }
        pendingServerVersion = null;
        // The slot is emptied even when the versions match, so each report is judged once. Server
        // "a" against local "b" returns "a".
        return differs(server, localVersion) ? server : null;
    }

    public static void clear() {
        pendingServerVersion = null;
    }

    /**
     * A mismatch is reported only when both identifiers are present, neither is blank, and they
     * differ.
     */
    static boolean differs(String serverVersion, String localVersion) {
        // A blank or missing identifier on either side never counts as a mismatch.
        return serverVersion != null
                && localVersion != null
                && !serverVersion.isBlank()
                && !localVersion.isBlank()
                && !serverVersion.equals(localVersion);
    }
}
