/*
 * Works out which source nodes to leave out as alternate arm geometry. It takes the source nodes
 * mapped directly to the left and right shoulder joints. Any node whose normalized name is a
 * combined-arm name and that does not share a branch with either shoulder becomes an alternate
 * root. Each alternate root and all its descendants are returned as excluded ids. An empty set
 * comes back when a shoulder is not directly source-backed, both shoulders resolve to one node, or
 * no alternate root exists.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import dev.nire9734.epicfightposture.compat.humanoid.rig.HumanoidSemanticAnalysis;
import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceNodeSnapshot;
import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceRigSnapshot;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidJoint;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.JointOrigin;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Finds source geometry of combined-arm parts that lie outside both shoulder
 * branches, so it can be left out.
 */
final class ModelPartAlternateGeometry {

    /**
     * Matched after normalize, so "Folded_Arms" or "folded-arms" both match "foldedarms".
     */
    private static final Set<String> COMBINED_ARM_NAMES = Set.of(
            "arms", "crossedarms", "foldedarms", "joinedarms",
            "combinedarms", "alternatearms");

    static Set<String> excludedGeometryNodes(SourceRigSnapshot snapshot,
                                             HumanoidSemanticAnalysis analysis) {
        String leftArm = directSourceNode(analysis, HumanoidJoint.SHOULDER_LEFT);
        String rightArm = directSourceNode(analysis, HumanoidJoint.SHOULDER_RIGHT);
        // With one shared or missing shoulder node, the branches cannot be told apart, so nothing
        // is excluded.
        if (leftArm == null || rightArm == null || leftArm.equals(rightArm)) return Set.of();

        Set<String> alternateRoots = new HashSet<>();
        for (SourceNodeSnapshot node : snapshot.nodes().values()) {
            if (!COMBINED_ARM_NAMES.contains(normalize(node.semanticName()))
                    || overlapsSemanticBranch(snapshot, node.id(), leftArm)
                    || overlapsSemanticBranch(snapshot, node.id(), rightArm)) continue;
            alternateRoots.add(node.id());
        }
        if (alternateRoots.isEmpty()) return Set.of();

        Set<String> excluded = new HashSet<>();
        // Exclude each alternate root together with everything below it.
        for (SourceNodeSnapshot node : snapshot.nodes().values()) {
            for (String rootId : alternateRoots) {
                // Each node is tested against every alternate root, and break stops at the first
                // match.
                if (rootId.equals(node.id()) || snapshot.isAncestor(rootId, node.id())) {
                    excluded.add(node.id());
                    break;
                }
            }
        }
        return Set.copyOf(excluded);
    }

    private static String directSourceNode(HumanoidSemanticAnalysis analysis,
                                           HumanoidJoint joint) {
        // Only a candidate whose origin is SOURCE and that has a source node id counts. Anything
        // else gives null.
        return analysis.candidate(joint)
                .filter(candidate -> candidate.origin() == JointOrigin.SOURCE)
                .flatMap(candidate -> candidate.sourceNodeId())
                .orElse(null);
    }

    private static boolean overlapsSemanticBranch(SourceRigSnapshot snapshot,
                                                  String aggregateId,
                                                  String semanticId) {
        // Both ancestry directions are checked, so a node above or below the shoulder node
        // overlaps it, as does the node itself.
        return aggregateId.equals(semanticId)
                || snapshot.isAncestor(aggregateId, semanticId)
                || snapshot.isAncestor(semanticId, aggregateId);
    }

    private static String normalize(String name) {
        // A null name gives "", which matches no combined-arm name.
        return name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private ModelPartAlternateGeometry() {
    }
}
