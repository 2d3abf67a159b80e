/*
 * Names the installed mod set with one SHA-256 digest, so that renderer approvals recorded under
 * one installation are not trusted under another. The digest covers every mod id with its version,
 * sorted by id, as ModList reports them; a client and a server with the same mods therefore get the
 * same 64 lowercase hex characters. It is computed on first use and kept, because the mod list does
 * not change once the game has loaded.
 */
package dev.nire9734.epicfightposture.neoforge.discovery;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import net.neoforged.fml.ModList;

public final class NeoForgeEnvironmentFingerprint {
    /**
     * volatile, so the client's network thread and the server thread see the same cached value.
     * Two threads racing on the first call compute the same digest, so no lock is needed.
     */
    private static volatile String cached;

    /** Exactly 64 lowercase hex characters, the form RendererDiscoveryShared.validateReport wants. */
    public static String current() {
        String value = cached;
        if (value == null) {
            value = compute();
            cached = value;
        }
        return value;
    }

    private static String compute() {
        Map<String, String> versions = new TreeMap<>();
        ModList.get().getMods().forEach(info -> versions.put(info.getModId(), info.getVersion().toString()));
        // One "id=version" line per mod in id order, so the digest does not depend on load order.
        StringBuilder text = new StringBuilder();
        versions.forEach((id, version) -> text.append(id).append('=').append(version).append('\n'));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(impossible);
        }
    }

    private NeoForgeEnvironmentFingerprint() {
    }
}
