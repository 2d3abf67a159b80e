/*
 * Builds a bind-pose snapshot of a Minecraft hierarchical model for the humanoid rig code. capture
 * first saves every part's state, resets each part to its initial pose and forces it visible. It
 * then walks the tree once, recording each cube's model-space matrices and the path of parts above
 * it, and restores the saved state. Each discovered node path is then processed from shallow to
 * deep: the bind transform is rebuilt from the root through the initial poses to give a pivot and
 * rotation, and cube corners are merged into per-node and global bounds. Node ids take the form
 * "r0/a/b", with "r0" as the root.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceNodeHeuristics;
import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceNodeSnapshot;
import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceRigSnapshot;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.BodyBounds;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.RigidTransform;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonQuat;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

/**
 * Captures a ModelPart hierarchy as a source rig snapshot with bind-space topology and box bounds.
 */
public final class ModelPartSourceRigAdapter {
    /**
     * Largest difference between two axis scales that still counts as uniform when setting the
     * snapshot's non-uniform-scale flag.
     */
    private static final float SCALE_EPSILON = 1.0e-5f;
    /**
     * A node's bounds must exceed this extent on at least one axis for the node to be marked
     * renderable.
     */
    private static final float GEOMETRY_EPSILON = 1.0e-5f;

    /** Captures every node of the model in its bind pose; attachment nodes get no bounds of their own. */
    public static Capture capture(HierarchicalModel<?> model, SkeletonKey key) {
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(key, "key");
        ModelPart root = Objects.requireNonNull(model.root(), "HierarchicalModel root");
        List<ModelPart> allParts = root.getAllParts().toList();
        // An empty part list rejects the model before any part state has been changed.
        if (allParts.isEmpty()) {
            throw new IllegalArgumentException("HierarchicalModel exposes no ModelPart nodes");
        }

        // Saving by identity lets the finally block put back each part's exact pose and flags.
        // resetPose makes the visit see the initial pose, whatever animation state the model was
        // left in.
        IdentityHashMap<ModelPart, PartState> savedState = new IdentityHashMap<>();
        for (ModelPart part : allParts) {
            savedState.put(part, new PartState(part.storePose(), part.visible, part.skipDraw));
            part.resetPose();
            part.visible = true;
            part.skipDraw = false;
        }

        // Maps each node id to its path segments in discovery order, and is seeded with the root
        // so the root always becomes a node. Other parts get an id only when they lie on the path
        // to at least one visited cube.
        LinkedHashMap<String, List<String>> paths = new LinkedHashMap<>();
        paths.put("r0", List.of());
        List<CubeEntry> cubes = new ArrayList<>();
        try {
            PoseStack visitorStack = canonicalModelStack();
            // parsePath turns the visitor's path string into segments; for example "body/head"
            // becomes [body, head], with node id "r0/body/head".
            root.visit(visitorStack, (pose, path, cubeIndex, modelCube) -> {
                List<String> parsedSegments = parsePath(path);
                registerPrefixes(paths, parsedSegments);
                // The pose and normal matrices are copied, so later changes to the visitor's stack
                // cannot alter what each entry stores.
                cubes.add(new CubeEntry(nodeId(parsedSegments), List.copyOf(parsedSegments), modelCube,
                    new Matrix4f(pose.pose()), new Matrix3f(pose.normal()),
                    SourceNodeHeuristics.pathHasAttachment(parsedSegments)));
            });
        } finally {
            // Restore every part's saved pose, visibility and skip-draw flag.
            for (Map.Entry<ModelPart, PartState> entry : savedState.entrySet()) {
                ModelPart part = entry.getKey();
                PartState state = entry.getValue();
                part.loadPose(state.pose());
                part.visible = state.visible();
                part.skipDraw = state.skipDraw();
            }
        }
        // A model with parts but no cubes is rejected here, after the finally block has already
        // restored it.
        if (cubes.isEmpty()) {
            throw new IllegalArgumentException("HierarchicalModel produced no ModelPart cubes");
        }

        Map<String, List<CubeEntry>> cubesByNode = new LinkedHashMap<>();
        for (CubeEntry cube : cubes) cubesByNode.computeIfAbsent(cube.nodeId(), ignored -> new ArrayList<>()).add(cube);
        // Sorting by segment count puts every parent before its children, for example r0, then
        // r0/body, then r0/body/head. The sort is stable, so nodes of equal depth keep their
        // discovery order.
        List<Map.Entry<String, List<String>>> orderedPaths = paths.entrySet().stream()
            .sorted(Comparator.comparingInt(pathEntry -> pathEntry.getValue().size())).toList();
        LinkedHashMap<String, SourceNodeSnapshot> nodes = new LinkedHashMap<>();
        LinkedHashMap<String, ModelPart> sourceNodes = new LinkedHashMap<>();
        BoundsAccumulator globalGeometry = new BoundsAccumulator();
        BoundsAccumulator globalPivots = new BoundsAccumulator();
        // A one-element array lets applyBindTransform raise the flag. A non-uniform part anywhere
        // in the tree sets it, and nothing clears it.
        boolean[] nonUniformScale = {false};

        for (Map.Entry<String, List<String>> entry : orderedPaths) {
            String id = entry.getKey();
            List<String> segments = entry.getValue();
            ModelPart part = resolvePart(root, segments);
            sourceNodes.put(id, part);

            // The bind transform is rebuilt from initial poses instead of being read from cube
            // matrices, so nodes with no cubes of their own still get a transform. The root's own
            // pose is applied before each child along the path.
            PoseStack bindStack = canonicalModelStack();
            ModelPart cursor = root;
            applyBindTransform(bindStack, cursor, nonUniformScale);
            for (String segment : segments) {
                cursor = cursor.getChild(segment);
                applyBindTransform(bindStack, cursor, nonUniformScale);
            }
            Matrix4f bindPose = new Matrix4f(bindStack.last().pose());
            // The pivot is where the node's local origin lands. For example, a part at pixel y 12
            // under a root at the origin is translated by 0.75 and then mapped through the
            // canonical stack to y = -(0.75 - 1.5) = 0.75.
            SkeletonVec3 pivot = transformPoint(bindPose, 0.0f, 0.0f, 0.0f);
            globalPivots.include(pivot);
            // getUnnormalizedRotation tolerates scale in the matrix's columns. The canonical
            // negation of x and y is a half-turn about z, not a mirror, so it yields a proper
            // rotation.
            Quaternionf q = bindPose.getUnnormalizedRotation(new Quaternionf());
            RigidTransform transform = new RigidTransform(pivot, new SkeletonQuat(q.x(), q.y(), q.z(), q.w()));

            boolean attachment = SourceNodeHeuristics.pathHasAttachment(segments);
            BoundsAccumulator own = new BoundsAccumulator();
            // Cube bounds come from the matrices recorded during the visit, not from bindPose. A
            // node without cubes has an empty list and no bounds.
            for (CubeEntry cube : cubesByNode.getOrDefault(id, List.of())) {
                BodyBounds cubeBounds = captureCubeBounds(cube.pose(), cube.cube());
                if (cubeBounds == null) continue;
                own.include(cubeBounds);
                if (!attachment) globalGeometry.include(cubeBounds);
            }
            // Attachment nodes keep empty bounds and stay out of the global geometry.
            Optional<BodyBounds> ownBounds = attachment ? Optional.empty() : own.toBounds();
            // A zero-size cube still produces bounds but leaves the node non-renderable.
            // Attachment nodes are never renderable because their bounds are always empty.
            boolean renderable = ownBounds
                .map(box -> box.width() > GEOMETRY_EPSILON || box.height() > GEOMETRY_EPSILON || box.depth() > GEOMETRY_EPSILON)
                .orElse(false);

            // The raw name is the last segment, or "root" for the root. The parent id drops the
            // last segment, so r0/body/head has parent r0/body, and the root has no parent.
            String rawName = segments.isEmpty() ? "root" : segments.get(segments.size() - 1);
            String parentId = segments.isEmpty() ? null : nodeId(segments.subList(0, segments.size() - 1));
            nodes.put(id, new SourceNodeSnapshot(id, semanticName(rawName), Optional.ofNullable(parentId),
                transform, ownBounds, renderable));
        }

        // Non-attachment cube geometry is preferred. When every cube sits on an attachment path,
        // the spread of node pivots is used instead.
        BodyBounds bounds = globalGeometry.toBounds().or(globalPivots::toBounds)
            .orElseThrow(() -> new IllegalArgumentException("ModelPart rig produced no finite bind-space bounds"));
        return new Capture(new SourceRigSnapshot(key, nodes, bounds, nonUniformScale[0]),
            Map.copyOf(sourceNodes), List.copyOf(cubes));
    }

    /**
     * Model-space stack with x and y negated and the 1.5 block vertical offset applied.
     */
    static PoseStack canonicalModelStack() {
        PoseStack stack = new PoseStack();
        stack.scale(-1.0f, -1.0f, 1.0f);
        // Points pass through these operations in reverse order: first the shift by -1.5, then the
        // negation. A model y of 1.5 blocks (24 pixels) therefore lands at 0, and a model y of 0
        // lands at 1.5.
        stack.translate(0.0f, -1.5f, 0.0f);
        return stack;
    }

    /**
     * Part positions are in pixels and are divided by 16 to give blocks. Rotation is applied in
     * ZYX order and skipped when all angles are zero. Scale comes from the part's current xScale,
     * yScale and zScale fields at the time of the call, not from the initial pose.
     */
    private static void applyBindTransform(PoseStack stack, ModelPart part, boolean[] nonUniformScale) {
        PartPose pose = part.getInitialPose();
        stack.translate(pose.x / 16.0f, pose.y / 16.0f, pose.z / 16.0f);
        if (pose.xRot != 0.0f || pose.yRot != 0.0f || pose.zRot != 0.0f) {
            stack.mulPose(new Quaternionf().rotationZYX(pose.zRot, pose.yRot, pose.xRot));
        }
        // Each pair of axes is compared, so scales of (1, 1, 1.00001) count as uniform while (1,
        // 1, 1.1) sets the flag.
        if (Math.abs(part.xScale - part.yScale) > SCALE_EPSILON
            || Math.abs(part.xScale - part.zScale) > SCALE_EPSILON
            || Math.abs(part.yScale - part.zScale) > SCALE_EPSILON) {
            nonUniformScale[0] = true;
        }
        stack.scale(part.xScale, part.yScale, part.zScale);
    }

    private static ModelPart resolvePart(ModelPart root, List<String> segments) {
        ModelPart cursor = root;
        for (String segment : segments) cursor = cursor.getChild(segment);
        return cursor;
    }

    /**
     * Registering every prefix gives intermediate parts without cubes their own nodes. For
     * example, [body, head] registers r0/body and then r0/body/head, and putIfAbsent keeps the
     * first path seen for an id.
     */
    private static void registerPrefixes(Map<String, List<String>> paths, List<String> segments) {
        for (int i = 1; i <= segments.size(); i++) {
            List<String> prefix = List.copyOf(segments.subList(0, i));
            paths.putIfAbsent(nodeId(prefix), prefix);
        }
    }

    /**
     * A null or blank path means the root. Blank segments, such as those from leading or doubled
     * slashes, are dropped.
     */
    private static List<String> parsePath(String path) {
        if (path == null || path.isBlank()) return List.of();
        List<String> result = new ArrayList<>();
        for (String segment : path.split("/")) if (!segment.isBlank()) result.add(segment);
        return List.copyOf(result);
    }

    private static String nodeId(List<String> segments) {
        return segments.isEmpty() ? "r0"
            : "r0/" + String.join("/", segments);
    }

    /**
     * Matching ignores case and non-alphanumeric characters, so "Right_Fore-Arm" normalizes to
     * "rightforearm" and maps to "right_forearm". Names with no match are returned unchanged, not
     * normalized.
     */
    private static String semanticName(String rawName) {
        String normalized = rawName == null ? "" : rawName.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]", "");
        return switch (normalized) {
            case "rightfrontarm", "rightforearm", "rightarm2", "rarm2" -> "right_forearm";
            case "leftfrontarm", "leftforearm", "leftarm2", "larm2" -> "left_forearm";
            case "rightfrontleg", "rightforeleg", "rightleg2", "rleg2" -> "right_lower_leg";
            case "leftfrontleg", "leftforeleg", "leftleg2", "lleg2" -> "left_lower_leg";
            default -> rawName == null ? "" : rawName;
        };
    }

    /**
     * The eight corners are converted from pixels to blocks and transformed, and their
     * axis-aligned box encloses the cube even when it is rotated. The result is null only for a
     * null cube.
     */
    private static BodyBounds captureCubeBounds(Matrix4f pose, ModelPart.Cube cube) {
        if (cube == null) return null;
        BoundsAccumulator bounds = new BoundsAccumulator();
        float[] xs = {cube.minX / 16.0f, cube.maxX / 16.0f};
        float[] ys = {cube.minY / 16.0f, cube.maxY / 16.0f};
        float[] zs = {cube.minZ / 16.0f, cube.maxZ / 16.0f};
        for (float x : xs) for (float y : ys) for (float z : zs) bounds.include(transformPoint(pose, x, y, z));
        return bounds.toBounds().orElse(null);
    }

    /**
     * w is 1 so the translation applies. The resulting w is ignored, with no perspective divide.
     */
    private static SkeletonVec3 transformPoint(Matrix4f pose, float x, float y, float z) {
        Vector4f vector = new Vector4f(x, y, z, 1.0f);
        vector.mul(pose);
        return new SkeletonVec3(vector.x(), vector.y(), vector.z());
    }

    /** Captured snapshot together with the source parts and cubes it was built from. */
    public record Capture(SourceRigSnapshot snapshot, Map<String, ModelPart> sourceNodes,
        List<CubeEntry> cubes) {
        /**
         * Map.copyOf does not keep insertion order, so sourceNodes comes out in unspecified order
         * even though the snapshot's node map is ordered.
         */
        public Capture {
            Objects.requireNonNull(snapshot, "snapshot");
            sourceNodes = Map.copyOf(sourceNodes);
            cubes = List.copyOf(cubes);
        }
    }

    /** One visited cube with its node, path and model-space matrices. */
    public record CubeEntry(String nodeId, List<String> path, ModelPart.Cube cube, Matrix4f pose,
        Matrix3f normal, boolean attachment) {
        /**
         * List.copyOf also rejects null path segments.
         */
        public CubeEntry {
            Objects.requireNonNull(nodeId, "nodeId");
            path = List.copyOf(path);
            Objects.requireNonNull(cube, "cube");
            Objects.requireNonNull(pose, "pose");
            Objects.requireNonNull(normal, "normal");
        }
    }

    private record PartState(PartPose pose, boolean visible, boolean skipDraw) {}

    private static final class BoundsAccumulator {
        /**
         * Infinite starting values let the first included point set both the minimum and the
         * maximum.
         */
        private float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        private boolean any;

        void include(SkeletonVec3 point) {
            any = true;
            minX = Math.min(minX, point.x());
            minY = Math.min(minY, point.y());
            minZ = Math.min(minZ, point.z());
            maxX = Math.max(maxX, point.x());
            maxY = Math.max(maxY, point.y());
            maxZ = Math.max(maxZ, point.z());
        }

        void include(BodyBounds bounds) {
            include(bounds.min());
            include(bounds.max());
        }

        /**
         * The result stays empty until at least one point has been included.
         */
        Optional<BodyBounds> toBounds() {
            if (!any) return Optional.empty();
            return Optional.of(new BodyBounds(new SkeletonVec3(minX, minY, minZ),
                new SkeletonVec3(maxX, maxY, maxZ)));
        }
    }

    private ModelPartSourceRigAdapter() {}
}
