/*
 * Walks a GeckoLib bone tree depth-first, after a reset to the initial pose, and records a
 * `SourceRigSnapshot`. For each bone it stores a bind transform read from a shared `PoseStack`,
 * the bounds of its cube vertices, a renderable flag and its parent id. It also returns a map from
 * each generated node id back to its `GeoBone`. Node ids follow tree position: roots are `r0`,
 * `r1` and so on, and each child adds `/index` to its parent's id. Every bone and every cube
 * pushes one pose and pops it again, so nested transforms compose and the stack is left balanced.
 * Overall body bounds come from non-attachment geometry, falling back to non-attachment pivots.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceNodeHeuristics;
import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceNodeSnapshot;
import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceRigSnapshot;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.BodyBounds;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.RigidTransform;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * Converts a GeckoLib bone hierarchy into immutable source-rig records holding
 * bind poses, cube bounds, and attachment-aware source paths.
 */
public final class GeckoSourceRigAdapter {

    /**
     * Largest difference allowed between any two scale axes before the rig is flagged as
     * non-uniformly scaled.
     */
    private static final float SCALE_EPSILON = 1.0e-5F;
    /**
     * A cube counts as renderable only if at least one bounds extent exceeds this value.
     */
    private static final float GEOMETRY_EPSILON = 1.0e-5F;

    /**
     * A null node map becomes an empty map, and a non-null one is stored as an immutable copy.
     */
    public record Capture(SourceRigSnapshot snapshot, Map<String, GeoBone> sourceNodes) {
        public Capture {
            Objects.requireNonNull(snapshot, "snapshot");
            sourceNodes = sourceNodes == null ? Map.of() : Map.copyOf(sourceNodes);
        }
    }

    /**
     * Captures bind poses from a GeckoLib model after resetting its bones to
     * their initial state.
     */
    public static Capture capture(BakedGeoModel model, SkeletonKey key, GeckoBindPoseOperations operations) {
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(key, "key");
        if (model.topLevelBones() == null || model.topLevelBones().isEmpty()) {
            throw new IllegalArgumentException("Gecko model has no top-level bones");
        }

        // The reset comes before any bone is pushed, so every transform read during the walk comes
        // from the reset state.
        operations.resetToInitial(model);
        LinkedHashMap<String, SourceNodeSnapshot> nodes = new LinkedHashMap<>();
        LinkedHashMap<String, GeoBone> sourceNodes = new LinkedHashMap<>();
        BoundsAccumulator geometryBounds = new BoundsAccumulator();
        BoundsAccumulator pivotBounds = new BoundsAccumulator();
        // Single-element array, so the recursive calls can set one flag that is shared across the
        // whole walk.
        boolean[] nonUniformScale = new boolean[] { false };
        PoseStack stack = new PoseStack();
        int rootIndex = 0;
        for (GeoBone root : model.topLevelBones()) {
            // Each root starts a path that holds only its own name. For example, the second
            // top-level bone gets id `r1`.
            captureBone(root, null, "r" + rootIndex, List.of(root.getName()), false,
                    stack, operations, nodes, sourceNodes, geometryBounds, pivotBounds, nonUniformScale);
            rootIndex++;
        }
        // If no cube produced a vertex, the pivots of non-attachment bones give the bounds. If
        // every bone is under an attachment, both accumulators are empty and capture fails.
        BodyBounds bounds = geometryBounds.toBounds()
                .or(pivotBounds::toBounds)
                .orElseThrow(() -> new IllegalArgumentException("Gecko model produced no finite bind-space bounds"));
        return new Capture(new SourceRigSnapshot(key, nodes, bounds, nonUniformScale[0]), Map.copyOf(sourceNodes));
    }

    private static void captureBone(GeoBone bone, String parentId, String nodeId, List<String> path,
            boolean inheritedAttachment, PoseStack stack, GeckoBindPoseOperations operations,
            Map<String, SourceNodeSnapshot> nodes, Map<String, GeoBone> sourceNodes,
            BoundsAccumulator globalGeometryBounds, BoundsAccumulator globalPivotBounds,
            boolean[] nonUniformScale) {
        if (bone == null) return;

        // Once a path is marked as an attachment, every descendant inherits the mark, so a whole
        // attached subtree is kept out of the bounds and has no geometry.
        boolean attachment = inheritedAttachment || SourceNodeHeuristics.pathHasAttachment(path);
        float scaleX = bone.getScaleX();
        float scaleY = bone.getScaleY();
        float scaleZ = bone.getScaleZ();
        // Axes are compared pairwise. For example, scales 1, 1 and 1.00002 differ by 2e-5, which
        // is above 1e-5, so the flag is set.
        if (Math.abs(scaleX - scaleY) > SCALE_EPSILON
                || Math.abs(scaleX - scaleZ) > SCALE_EPSILON
                || Math.abs(scaleY - scaleZ) > SCALE_EPSILON) {
            nonUniformScale[0] = true;
        }

        // The pivot and rotation are read from the stack after this bone has been pushed on top of
        // its ancestors' poses.
        operations.pushBone(stack, bone);
        SkeletonVec3 pivot = operations.bonePivot(stack, bone);
        if (!attachment) globalPivotBounds.include(pivot);
        RigidTransform bindTransform = new RigidTransform(pivot, operations.boneRotation(stack));
        BoundsAccumulator ownGeometry = new BoundsAccumulator();
        boolean renderable = false;
        if (!attachment && bone.getCubes() != null) {
            for (GeoCube cube : bone.getCubes()) {
                // Layout reference cubes add nothing to the bounds or to the renderable flag.
                if (GeckoGeometryHeuristics.isLayoutReferenceCube(bone, cube)) continue;
                CubeCapture cubeCapture = captureCube(stack, cube, operations);
                cubeCapture.bounds().ifPresent(bounds -> {
                    ownGeometry.include(bounds);
                    globalGeometryBounds.include(bounds);
                });
                renderable |= cubeCapture.renderable();
            }
        }

        // Own geometry is empty when no cube yielded a finite vertex. A bone with no cubes, or an
        // attachment bone, is recorded as non-renderable.
        SourceNodeSnapshot snapshot = new SourceNodeSnapshot(
                nodeId,
                bone.getName(),
                Optional.ofNullable(parentId),
                bindTransform,
                ownGeometry.toBounds(),
                renderable
        );
        nodes.put(nodeId, snapshot);
        sourceNodes.put(nodeId, bone);

        if (bone.getChildBones() != null) {
            int childIndex = 0;
            for (GeoBone child : bone.getChildBones()) {
                // Each child gets a fresh path list, so siblings never share or mutate their
                // parent's path. The third child of `r0` gets the id `r0/2`.
                List<String> childPath = new ArrayList<>(path);
                childPath.add(child.getName());
                captureBone(child, nodeId, nodeId + "/" + childIndex, List.copyOf(childPath), attachment,
                        stack, operations, nodes, sourceNodes, globalGeometryBounds, globalPivotBounds, nonUniformScale);
                childIndex++;
            }
        }
        // This pops after all children, so they were captured on top of this bone's pose. It
        // matches the push made for this bone.
        stack.popPose();
    }

    private record CubeCapture(Optional<BodyBounds> bounds, boolean renderable) {
        static CubeCapture empty() {
            return new CubeCapture(Optional.empty(), false);
        }
    }

    /**
     * Pushes the cube's transform on top of the bone's, collects the transformed vertex positions
     * and pops before returning. Null or empty quads, and null vertices, are skipped.
     */
    private static CubeCapture captureCube(PoseStack boneStack, GeoCube cube, GeckoBindPoseOperations operations) {
        if (cube == null || cube.quads() == null || cube.quads().length == 0) return CubeCapture.empty();
        operations.pushCube(boneStack, cube);
        BoundsAccumulator bounds = new BoundsAccumulator();
        for (GeoQuad quad : cube.quads()) {
            if (quad == null || quad.vertices() == null) continue;
            for (GeoVertex vertex : quad.vertices()) {
                if (vertex == null || vertex.position() == null) continue;
                SkeletonVec3 position = operations.transformPosition(boneStack,
                        new Vector3f(vertex.position()));
                // Non-finite positions are dropped, so a cube with no finite vertices has empty
                // bounds and is not renderable.
                if (Float.isFinite(position.x()) && Float.isFinite(position.y()) && Float.isFinite(position.z())) {
                    bounds.include(position);
                }
            }
        }
        boneStack.popPose();

        Optional<BodyBounds> result = bounds.toBounds();
        // Flat geometry still counts. A quad spanning 0 in width but 1 in height is renderable,
        // while a single point is not.
        boolean renderable = result.map(value ->
                value.width() > GEOMETRY_EPSILON
                        || value.height() > GEOMETRY_EPSILON
                        || value.depth() > GEOMETRY_EPSILON
        ).orElse(false);
        return new CubeCapture(result, renderable);
    }

    /**
     * Tracks an axis-aligned box starting from infinite limits. `any` tells apart "nothing
     * included yet" from a real box.
     */
    private static final class BoundsAccumulator {
        private float minX = Float.POSITIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float minZ = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;
        private float maxZ = Float.NEGATIVE_INFINITY;
        private boolean any;

        /**
         * There is no finiteness check here. For cube vertices that filtering is done by
         * `captureCube`.
         */
        void include(SkeletonVec3 point) {
            any = true;
            minX = Math.min(minX, point.x()); minY = Math.min(minY, point.y()); minZ = Math.min(minZ, point.z());
            maxX = Math.max(maxX, point.x()); maxY = Math.max(maxY, point.y()); maxZ = Math.max(maxZ, point.z());
        }

        /**
         * Adding both corners of a box is enough to grow the min and max on every axis.
         */
        void include(BodyBounds bounds) {
            include(bounds.min());
            include(bounds.max());
        }

        Optional<BodyBounds> toBounds() {
            if (!any) return Optional.empty();
            return Optional.of(new BodyBounds(
                    new SkeletonVec3(minX, minY, minZ),
                    new SkeletonVec3(maxX, maxY, maxZ)
            ));
        }
    }

    private GeckoSourceRigAdapter() {}
}
