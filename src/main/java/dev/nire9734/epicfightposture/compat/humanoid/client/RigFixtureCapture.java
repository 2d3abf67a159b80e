/*
 * Writes a source rig snapshot as a tab-separated fixture file into the directory named by a
 * system property, skipping the write when the encoded text matches what was last written for the
 * same directory and rig identity. capture encodes with SourceRigFixtureCodec, hashes the text
 * with SHA-256 and compares that hash with a process-wide map. The hash is stored only after the
 * file is written. Any encoding, hashing or I/O failure is logged and swallowed, so a capture
 * never throws to its caller.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceRigFixtureCodec;
import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceRigSnapshot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Exports a fixture only when the operator explicitly enables a development
 * directory through a system property. Without that property no files are
 * created.
 */
public final class RigFixtureCapture {
    private static final Logger LOGGER = Logger.getLogger(RigFixtureCapture.class.getName());
    /**
     * Keyed by directory plus entity type id plus model signature. A failed write leaves the entry
     * unchanged, so the next capture of identical content tries again.
     */
    private static final Map<String, String> LAST_EXPORTED_CONTENT_HASH =
            new ConcurrentHashMap<>();
    private static final String PROPERTY = "efpi.rigFixtureDirectory";

    /**
     * Synchronized so the hash check, the file write and the map update happen as one step, and
     * two threads never write the same file at once.
     */
    public static synchronized void capture(SourceRigSnapshot snapshot) {
        final String directory = System.getProperty(PROPERTY);
        if (directory == null || directory.isBlank()) return;

        final String identifier = snapshot.key().entityTypeId() + "\n"
                + snapshot.key().modelSignature();
        final String cacheKey = directory + "\n" + identifier;
        try {
            final String content = SourceRigFixtureCodec.encode(snapshot);
            final String contentHash = digest(content);
            if (contentHash.equals(LAST_EXPORTED_CONTENT_HASH.get(cacheKey))) return;

            // For example, "minecraft:zombie" becomes "minecraft_zombie". Rigs with the same
            // entity type but different model signatures share this prefix and are kept apart by
            // the 24-hex-character hash of the full identifier.
            String prefix = snapshot.key().entityTypeId().replaceAll("[^a-zA-Z0-9_-]", "_");
            if (prefix.length() > 64) prefix = prefix.substring(0, 64);
            final String hash = digest(identifier).substring(0, 24);
            final Path folder = Path.of(directory);
            Files.createDirectories(folder);
            final Path file = folder.resolve(prefix + "-" + hash + ".rig.tsv");
            Files.writeString(
                    file,
                    content,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
            LAST_EXPORTED_CONTENT_HASH.put(cacheKey, contentHash);
        } catch (final IOException | RuntimeException | NoSuchAlgorithmException exception) {
            LOGGER.warning("EFPI could not export development rig fixture for "
                    + snapshot.key().entityTypeId() + ": " + exception);
        }
    }

    private static String digest(final String input) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(input.getBytes(StandardCharsets.UTF_8)));
    }

    private RigFixtureCapture() {
    }
}
