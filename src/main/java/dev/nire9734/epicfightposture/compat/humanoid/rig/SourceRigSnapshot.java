/*
 * Validated tree of source nodes keyed by id, plus the rig's skeleton key, overall bounds and a
 * non-uniform bind scale flag. The constructor checks each map key against its node's id, requires
 * at least one node, requires every parent id to resolve and rejects parent cycles. The traversal
 * queries rely on those checks, since they walk parent links without guarding against loops.
 */
package dev.nire9734.epicfightposture.compat.humanoid.rig;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.BodyBounds;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class SourceRigSnapshot {
    private final SkeletonKey key;
    private final Map<String, SourceNodeSnapshot> nodes;
    private final BodyBounds bounds;
    private final boolean hadNonUniformBindScale;

    public SourceRigSnapshot(SkeletonKey key, Map<String, SourceNodeSnapshot> nodes, BodyBounds bounds, boolean hadNonUniformBindScale) {
        this.key = Objects.requireNonNull(key, "key");
        Objects.requireNonNull(nodes, "nodes");
        this.bounds = Objects.requireNonNull(bounds, "bounds");
        this.hadNonUniformBindScale = hadNonUniformBindScale;
        LinkedHashMap<String, SourceNodeSnapshot> copy = new LinkedHashMap<>();
        nodes.forEach((id, node) -> {
            Objects.requireNonNull(id, "source node map key");
            Objects.requireNonNull(node, "source node");
            if (!id.equals(node.id())) throw new IllegalArgumentException("Source node map key does not match node id: " + id);
            copy.put(id, node);
        });
        if (copy.isEmpty()) throw new IllegalArgumentException("Source rig snapshot must contain at least one node");
        for (SourceNodeSnapshot node : copy.values()) node.parentId().ifPresent(parentId -> {
            if (!copy.containsKey(parentId)) throw new IllegalArgumentException("Source node " + node.id() + " references missing parent " + parentId);
        });
        validateAcyclic(copy);
        // Map.copyOf yields an unmodifiable map with no defined iteration order, so the
        // LinkedHashMap's insertion order does not carry over to nodes(), roots() or childrenOf().
        this.nodes = Map.copyOf(copy);
    }

    /**
     * Walks up from every node, recording the ids seen on that walk, and reaching an id twice
     * means a loop: A→B→A throws at A. Parents already resolve here, so nodes.get never returns
     * null. The cost is the sum of all node depths.
     */
    private static void validateAcyclic(Map<String, SourceNodeSnapshot> nodes) {
        for (String start : nodes.keySet()) {
            Set<String> visited = new HashSet<>();
            String cursor = start;
            while (cursor != null) {
                if (!visited.add(cursor)) throw new IllegalArgumentException("Cycle in source rig at node " + cursor);
                cursor = nodes.get(cursor).parentId().orElse(null);
            }
        }
    }

    public SkeletonKey key() { return key; }
    public Map<String, SourceNodeSnapshot> nodes() { return nodes; }
    public SourceNodeSnapshot node(String id) {
        SourceNodeSnapshot node = nodes.get(id);
        if (node == null) throw new IllegalArgumentException("Unknown source node " + id);
        return node;
    }
    public BodyBounds bounds() { return bounds; }
    public boolean hadNonUniformBindScale() { return hadNonUniformBindScale; }

    public List<SourceNodeSnapshot> roots() {
        return nodes.values().stream().filter(node -> node.parentId().isEmpty()).toList();
    }

    /**
     * Linear scan over all nodes. An unknown id or a leaf yields an empty list rather than an
     * exception.
     */
    public List<SourceNodeSnapshot> childrenOf(String parentId) {
        List<SourceNodeSnapshot> result = new ArrayList<>();
        for (SourceNodeSnapshot node : nodes.values()) if (node.parentId().filter(parentId::equals).isPresent()) result.add(node);
        return List.copyOf(result);
    }

    /**
     * Counts parent hops up to a root, so a root is 0 and a chest under a spine under a root is 2.
     * Unknown ids throw from node().
     */
    public int depth(String nodeId) {
        int depth = 0;
        SourceNodeSnapshot cursor = node(nodeId);
        while (cursor.parentId().isPresent()) {
            depth++;
            cursor = node(cursor.parentId().orElseThrow());
        }
        return depth;
    }

    /**
     * Strict test: a node is never its own ancestor, an unknown ancestorId just returns false, and
     * an unknown descendantId throws.
     */
    public boolean isAncestor(String ancestorId, String descendantId) {
        SourceNodeSnapshot cursor = node(descendantId);
        while (cursor.parentId().isPresent()) {
            String parent = cursor.parentId().orElseThrow();
            if (ancestorId.equals(parent)) return true;
            cursor = node(parent);
        }
        return false;
    }
}
