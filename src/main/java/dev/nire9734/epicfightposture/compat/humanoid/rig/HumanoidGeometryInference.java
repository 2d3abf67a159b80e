/*
 * Derives bounding boxes and a limb end point from a source rig snapshot, and treats any branch
 * whose node or ancestor has an attachment-like name as having no geometry. ownOrSubtreeBounds
 * uses a node's own geometry bounds when present and otherwise falls back to subtreeBounds.
 * subtreeBounds walks the hierarchy recursively and merges every non-attachment node's bounds into
 * a running min/max accumulator. inferDistalCenter passes that union to distalCenter, which picks
 * a face center on the box's longest axis, on the side away from a given anchor. All methods are
 * static and share no state.
 */
package dev.nire9734.epicfightposture.compat.humanoid.rig;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.BodyBounds;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import java.util.Optional;

public final class HumanoidGeometryInference {
    /**
     * Tolerance for treating two box spans as equal in distalCenter.
     */
    private static final float EPSILON = 0.000001f;

    public static Optional<BodyBounds> ownOrSubtreeBounds(SourceRigSnapshot snapshot, String nodeId) {
        // The attachment test also covers ancestors, so a node below an attachment yields empty
        // even when it has its own geometry.
        if (isAttachmentBranch(snapshot, nodeId)) {
            return Optional.empty();
        }

        Optional<BodyBounds> own = snapshot.node(nodeId).geometryBounds();

        return own.isPresent() ? own : subtreeBounds(snapshot, nodeId);
    }

    public static Optional<BodyBounds> subtreeBounds(SourceRigSnapshot snapshot, String rootId) {
        if (isAttachmentBranch(snapshot, rootId)) {
            return Optional.empty();
        }

        BoundsAccumulator bounds = new BoundsAccumulator();

        // Passing true skips the name check for the starting node, which isAttachmentBranch has
        // already cleared. Descendants with attachment-like names are pruned together with their
        // whole subtree.
        collectBounds(snapshot, rootId, bounds, true);

        // Empty when no node reached in the subtree has geometry bounds.
        return bounds.toBounds();
    }

    public static Optional<SkeletonVec3> inferDistalCenter(
            SourceRigSnapshot snapshot,
            String branchRootId,
            SkeletonVec3 anchor
    ) {
        // Empty whenever subtreeBounds is empty, so no anchor comparison is made for attachment
        // branches or geometry-less subtrees.
        return subtreeBounds(snapshot, branchRootId).map(bounds -> distalCenter(bounds, anchor));
    }

    // Chooses the face center on the longest axis that lies farthest from the anchor;
    // on equal spans the candidate farther from the anchor wins.
    static SkeletonVec3 distalCenter(BodyBounds bounds, SkeletonVec3 anchor) {
        float[] spans = {
                bounds.width(),
                bounds.height(),
                bounds.depth()
        };

        SkeletonVec3[] candidates = {
                distalFaceCenterX(bounds, anchor),
                distalFaceCenterY(bounds, anchor),
                distalFaceCenterZ(bounds, anchor)
        };

        // Worked example: spans are 0.2, 0.8 and 0.8. Axis starts at 0. At i=1, 0.8 exceeds 0.2
        // plus EPSILON, so axis becomes 1. At i=2 the spans tie, so Z replaces Y only if its
        // candidate is strictly farther from the anchor.
        int axis = 0;

        for (int i = 1; i < spans.length; i++) {
            if (spans[i] > spans[axis] + EPSILON) {
                axis = i;
            } else if (Math.abs(spans[i] - spans[axis]) <= EPSILON) {
                float candidateDistance = candidates[i].subtract(anchor).lengthSquared();
                float currentDistance = candidates[axis].subtract(anchor).lengthSquared();

                if (candidateDistance > currentDistance) {
                    axis = i;
                }
            }
        }

        return candidates[axis];
    }

    // True if the node or any of its ancestors looks like an attachment.
    static boolean isAttachmentBranch(SourceRigSnapshot snapshot, String nodeId) {
        // The loop ends only at a node whose parentId is empty, so every parentId on the path must
        // resolve through snapshot.node.
        SourceNodeSnapshot cursor = snapshot.node(nodeId);

        while (true) {
            if (SourceNodeHeuristics.likelyAttachment(cursor.name())) {
                return true;
            }

            if (cursor.parentId().isEmpty()) {
                return false;
            }

            cursor = snapshot.node(cursor.parentId().orElseThrow());
        }
    }

    private static void collectBounds(
            SourceRigSnapshot snapshot,
            String nodeId,
            BoundsAccumulator bounds,
            boolean root
    ) {
        SourceNodeSnapshot node = snapshot.node(nodeId);

        // The root flag exempts only the first call; nested calls always pass false.
        if (!root && SourceNodeHeuristics.likelyAttachment(node.name())) {
            return;
        }

        // A node without geometry adds nothing itself, but its children are still visited.
        node.geometryBounds().ifPresent(bounds::include);

        for (SourceNodeSnapshot child : snapshot.childrenOf(nodeId)) {
            collectBounds(snapshot, child.id(), bounds, false);
        }
    }

    private static SkeletonVec3 distalFaceCenterX(BodyBounds bounds, SkeletonVec3 anchor) {
        SkeletonVec3 center = bounds.center();
        // Picks the face whose coordinate is farther from the anchor. For example, with min x -1,
        // max x 3 and anchor x 0, the distances are 1 and 3, so 3 is chosen. An exact tie picks
        // min.
        float x = Math.abs(bounds.min().x() - anchor.x()) >= Math.abs(bounds.max().x() - anchor.x())
                ? bounds.min().x()
                : bounds.max().x();

        return new SkeletonVec3(x, center.y(), center.z());
    }

    private static SkeletonVec3 distalFaceCenterY(BodyBounds bounds, SkeletonVec3 anchor) {
        SkeletonVec3 center = bounds.center();
        float y = Math.abs(bounds.min().y() - anchor.y()) >= Math.abs(bounds.max().y() - anchor.y())
                ? bounds.min().y()
                : bounds.max().y();

        return new SkeletonVec3(center.x(), y, center.z());
    }

    private static SkeletonVec3 distalFaceCenterZ(BodyBounds bounds, SkeletonVec3 anchor) {
        SkeletonVec3 center = bounds.center();
        float z = Math.abs(bounds.min().z() - anchor.z()) >= Math.abs(bounds.max().z() - anchor.z())
                ? bounds.min().z()
                : bounds.max().z();

        return new SkeletonVec3(center.x(), center.y(), z);
    }

    private static final class BoundsAccumulator {
        /**
         * Starting at the infinities lets the first include overwrite every component.
         */
        private float minX = Float.POSITIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float minZ = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;
        private float maxZ = Float.NEGATIVE_INFINITY;
        /**
         * Records whether include ran at all, since the infinite starting values are not a usable
         * box.
         */
        private boolean any;

        void include(BodyBounds bounds) {
            any = true;

            minX = Math.min(minX, bounds.min().x());
            minY = Math.min(minY, bounds.min().y());
            minZ = Math.min(minZ, bounds.min().z());
            maxX = Math.max(maxX, bounds.max().x());
            maxY = Math.max(maxY, bounds.max().y());
            maxZ = Math.max(maxZ, bounds.max().z());
        }

        Optional<BodyBounds> toBounds() {
            // No bounds were included, so the result is empty rather than an inverted infinite
            // box.
            if (!any) {
                return Optional.empty();
            }

            return Optional.of(new BodyBounds(
                    new SkeletonVec3(minX, minY, minZ),
                    new SkeletonVec3(maxX, maxY, maxZ)
            ));
        }
    }

    private HumanoidGeometryInference() {
    }
}
