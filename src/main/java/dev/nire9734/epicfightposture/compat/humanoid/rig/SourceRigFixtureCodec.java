/*
 * Converts a source rig snapshot to and from line-based, tab-separated text. encode writes a
 * header, a rig record (entity type id, model signature, non-uniform bind scale flag), a bounds
 * record with six floats, and one 18-field node record per node, sorted by id so that equal
 * snapshots always give identical text. decode checks the header and the shape of every record. It
 * rejects non-finite numbers, bad flags, bad escapes, partial geometry and duplicate ids, then
 * rebuilds the nodes in file order. Both directions enforce the same node-count and text-length
 * limits.
 */
package dev.nire9734.epicfightposture.compat.humanoid.rig;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.BodyBounds;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.RigidTransform;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonQuat;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Deterministic fixture serializer for source rig snapshots. Numeric fields
 * are encoded via Float.toString(), which round-trips every float exactly.
 */
public final class SourceRigFixtureCodec {
    private static final String HEADER = "# EFPI source rig fixture v1";
    private static final int MAX_NODES = 4_096;
    private static final int MAX_TEXT_LENGTH = 1_000_000;

    public static String encode(final SourceRigSnapshot snapshot) {
        // The node count is checked before any text is built. The length limit can only be checked
        // after the text is built.
        if (snapshot.nodes().size() > MAX_NODES) {
            throw new IllegalArgumentException("Too many source rig nodes for a fixture");
        }
        final StringBuilder out = new StringBuilder(HEADER).append('\n');
        // Free-text fields are escaped so that a tab or line break inside an id or signature
        // cannot split or add a record.
        out.append("rig\t").append(escape(snapshot.key().entityTypeId())).append('\t')
                .append(escape(snapshot.key().modelSignature())).append('\t')
                .append(snapshot.hadNonUniformBindScale() ? '1' : '0').append('\n');
        appendBounds(out.append("bounds"), snapshot.bounds());
        out.append('\n');

        // Sorting by id makes the output independent of the snapshot map's iteration order, which
        // keeps the content hash used by RigFixtureCapture stable.
        snapshot.nodes().values().stream()
                .sorted((a, b) -> a.id().compareTo(b.id()))
                .forEach(node -> {
                    final SkeletonVec3 position = node.bindModelTransform().position();
                    final SkeletonQuat rotation = node.bindModelTransform().rotation();
                    // Node fields are: tag, id, name, parent, renderable flag, three position
                    // floats, four rotation floats, and six bounds values. That makes 18, the
                    // count decode requires.
                    out.append("node\t")
                            .append(escape(node.id())).append('\t')
                            .append(escape(node.name())).append('\t')
                            .append(escape(node.parentId().orElse(""))).append('\t')
                            .append(node.renderable() ? '1' : '0').append('\t')
                            .append(position.x()).append('\t').append(position.y()).append('\t')
                            .append(position.z()).append('\t')
                            .append(rotation.x()).append('\t').append(rotation.y()).append('\t')
                            .append(rotation.z()).append('\t').append(rotation.w());
                    if (node.geometryBounds().isPresent()) {
                        appendBounds(out, node.geometryBounds().orElseThrow());
                    } else {
                        // Six "-" placeholders keep a node without geometry at exactly 18 fields.
                        for (int i = 0; i < 6; i++) out.append("\t-");
                    }
                    out.append('\n');
                });
        if (out.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException("Source rig fixture is too large");
        }
        return out.toString();
    }

    public static SourceRigSnapshot decode(final String text) {
        if (text == null || text.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException("Missing or oversized source rig fixture");
        }
        // \R splits on any line break. The -1 limit keeps the trailing empty string left by the
        // final newline, and the node loop skips it as blank.
        final String[] lines = text.split("\\R", -1);
        // A snapshot with no nodes encodes to header, rig, bounds and a trailing newline, which
        // splits into exactly 4 elements, so it still passes this check.
        if (lines.length < 4 || !HEADER.equals(lines[0])) {
            throw new IllegalArgumentException("Unknown source rig fixture format");
        }
        final String[] rig = fields(lines[1], "rig", 4);
        final String[] boundsRecord = fields(lines[2], "bounds", 7);
        final SkeletonKey key = new SkeletonKey(unescape(rig[1]), unescape(rig[2]));
        final boolean nonUniform = flag(rig[3]);
        final BodyBounds bounds = parseBounds(boundsRecord, 1);

        final Map<String, SourceNodeSnapshot> nodes = new LinkedHashMap<>();
        // Node records start at index 3. The LinkedHashMap keeps them in file order, which is
        // sorted order for encoder output.
        for (int i = 3; i < lines.length; i++) {
            if (lines[i].isBlank()) continue;
            // Checked before each record is parsed, so the 4097th node line is rejected.
            if (nodes.size() >= MAX_NODES) {
                throw new IllegalArgumentException("Too many source rig nodes for a fixture");
            }
            final String[] nodeRecord = fields(lines[i], "node", 18);
            final String id = unescape(nodeRecord[1]);
            final String name = unescape(nodeRecord[2]);
            final String parent = unescape(nodeRecord[3]);
            final boolean renderable = flag(nodeRecord[4]);
            final RigidTransform transform = new RigidTransform(
                    vector(nodeRecord, 5),
                    new SkeletonQuat(number(nodeRecord[8]), number(nodeRecord[9]), number(nodeRecord[10]), number(nodeRecord[11])));
            // Geometry is absent when field 12 is "-" or empty. In that case fields 13 to 17 must
            // equal field 12. For example, six "-" values pass, but "-" followed by "1.0" is
            // rejected.
            final boolean hasGeometry = !nodeRecord[12].isEmpty() && !"-".equals(nodeRecord[12]);
            final BodyBounds geometry = hasGeometry ? parseBounds(nodeRecord, 12) : null;
            if (geometry == null) {
                for (int j = 13; j < 18; j++) {
                    if (!nodeRecord[j].equals(nodeRecord[12])) {
                        throw new IllegalArgumentException("Incomplete optional geometry for " + id);
                    }
                }
            }
            // putIfAbsent returns the earlier node for a repeated id, so a duplicate is rejected
            // instead of silently replacing the first one.
            final SourceNodeSnapshot duplicate = nodes.putIfAbsent(
                    id,
                    new SourceNodeSnapshot(
                            id,
                            name,
                            parent.isEmpty() ? null : parent,
                            transform,
                            geometry,
                            renderable));
            if (duplicate != null) {
                throw new IllegalArgumentException("Duplicate source rig node: " + id);
            }
        }
        return new SourceRigSnapshot(key, nodes, bounds, nonUniform);
    }

    private static void appendBounds(final StringBuilder out, final BodyBounds bounds) {
        out.append('\t').append(bounds.min().x()).append('\t').append(bounds.min().y())
                .append('\t').append(bounds.min().z())
                .append('\t').append(bounds.max().x()).append('\t').append(bounds.max().y())
                .append('\t').append(bounds.max().z());
    }

    private static BodyBounds parseBounds(final String[] fields, final int first) {
        return new BodyBounds(vector(fields, first), vector(fields, first + 3));
    }

    private static SkeletonVec3 vector(final String[] fields, final int first) {
        return new SkeletonVec3(
                number(fields[first]),
                number(fields[first + 1]),
                number(fields[first + 2]));
    }

    /**
     * Float.parseFloat throws NumberFormatException, itself an IllegalArgumentException, on
     * malformed text. NaN and infinities parse successfully, so they are rejected here.
     */
    private static float number(final String source) {
        final float value = Float.parseFloat(source);
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("Source rig fixture contains a non-finite number");
        }
        return value;
    }

    private static boolean flag(final String source) {
        switch (source) {
            case "0": return false;
            case "1": return true;
            default: throw new IllegalArgumentException("Invalid source rig fixture boolean: " + source);
        }
    }

    /**
     * The -1 limit keeps trailing empty fields, so the count is exact. For example, "rig\tA\tB\t1"
     * has 4 fields, while "rig\tA\tB\t1\t" has 5 and is rejected.
     */
    private static String[] fields(final String line, final String expected, final int count) {
        final String[] fields = line.split("\t", -1);
        if (fields.length != count || !expected.equals(fields[0])) {
            throw new IllegalArgumentException("Invalid source rig fixture " + expected + " record");
        }
        return fields;
    }

    /**
     * Backslashes are doubled first. Otherwise the backslashes added by the later replacements
     * would be doubled too. For example, a tab becomes the two characters backslash and t.
     */
    private static String escape(final String value) {
        return value.replace("\\", "\\\\")
                .replace("\t", "\\t")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Reverses escape one character at a time. A trailing lone backslash or any escape other than
     * \\, \t, \n or \r is rejected.
     */
    private static String unescape(final String value) {
        final StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char current = value.charAt(i);
            if (current != '\\') {
                result.append(current);
                continue;
            }
            i++;
            if (i >= value.length()) {
                throw new IllegalArgumentException("Incomplete source rig fixture escape");
            }
            switch (value.charAt(i)) {
                case '\\': result.append('\\'); break;
                case 't': result.append('\t'); break;
                case 'n': result.append('\n'); break;
                case 'r': result.append('\r'); break;
                default: throw new IllegalArgumentException("Unknown source rig fixture escape");
            }
        }
        return result.toString();
    }

    private SourceRigFixtureCodec() {
    }
}
