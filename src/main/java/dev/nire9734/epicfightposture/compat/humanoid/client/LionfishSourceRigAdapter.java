/*
 * Builds a bind-pose rig snapshot from a Lionfish AdvancedEntityModel by walking its part tree
 * depth-first from every parentless part. capture gathers the non-null parts, finds the roots and
 * reflects field names, then capturePart recurses with one shared PoseStack, pushing each part's
 * offset, rotation and scale and popping it after the children. The recursion fills shared maps
 * and bounds accumulators. Node ids follow position in the tree: roots are "r0", "r1", and
 * children extend their parent's id, as in "r0/0/2". Overall bounds come from cube geometry, or
 * from the pivots when no cube exists.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.github.L_Ender.lionfishapi.client.model.tools.AdvancedEntityModel;
import com.github.L_Ender.lionfishapi.client.model.tools.AdvancedModelBox;
import com.github.L_Ender.lionfishapi.client.model.tools.BasicModelPart;
import com.github.L_Ender.lionfishapi.client.model.tools.LionfishModelRenderUtils;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceNodeSnapshot;
import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceRigSnapshot;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.BodyBounds;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.RigidTransform;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonQuat;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

/**
 * Converts the bind-time Lionfish source hierarchy into a {@link SourceRigSnapshot}.
 * Each captured part keeps its bind transform, pivot and model-space bounds.
 */
public final class LionfishSourceRigAdapter {

    /**
     * Largest difference between two scale axes still treated as equal; any bigger gap marks the
     * whole rig as non-uniformly scaled.
     */
    private static final float SCALE_EPSILON = 1.0e-5F;
    /**
     * A part counts as renderable only if its own bounds exceed this along at least one axis.
     */
    private static final float GEOMETRY_EPSILON = 1.0e-5F;

    /**
     * sourceNodes is keyed by the same node ids as snapshot.nodes(), so a caller can get back the
     * live part for any captured node.
     */
    public record Capture(SourceRigSnapshot snapshot,
                          Map<String, AdvancedModelBox> sourceNodes) {
        public Capture {
            Objects.requireNonNull(snapshot, "snapshot");
            // Map.copyOf makes the map immutable and throws on a null map, key or value.
            sourceNodes = Map.copyOf(sourceNodes);
        }
    }

    /**
     * Throws IllegalArgumentException when the model has no non-null parts or no parentless part.
     */
    public static Capture capture(AdvancedEntityModel<?> model, SkeletonKey key) {
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(key, "key");

        List<AdvancedModelBox> allParts = new ArrayList<>();
        for (AdvancedModelBox part : model.getAllParts()) {
            if (part != null) allParts.add(part);
        }
        if (allParts.isEmpty()) {
            throw new IllegalArgumentException("Lionfish model exposes no AdvancedModelBox parts");
        }
        // Each part whose parent is null becomes a root, and its index in this list gives its "r"
        // id.
        List<AdvancedModelBox> roots = allParts.stream()
                .filter(candidate -> candidate.getParent() == null)
                .toList();
        if (roots.isEmpty()) {
            throw new IllegalArgumentException("Lionfish model exposes no root AdvancedModelBox");
        }

        Map<AdvancedModelBox, String> reflectedNames = reflectedPartNames(model);
        Map<String, SourceNodeSnapshot> nodes = new LinkedHashMap<>();
        Map<String, AdvancedModelBox> sourceNodes = new LinkedHashMap<>();
        BoundsAccumulator geometryBounds = new BoundsAccumulator();
        BoundsAccumulator pivotBounds = new BoundsAccumulator();
        // Membership goes by identity, so a part reachable from two parents, or through a cycle,
        // is captured once, under the first id that reaches it.
        Set<AdvancedModelBox> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // One-element array so the recursive calls can raise the flag. It is never cleared, so one
        // non-uniform part marks the whole rig.
        boolean[] nonUniformScale = new boolean[]{false};
        // Traverse the hierarchy from the canonical model-space transform so every
        // captured pivot and bound lies in the same space.
        PoseStack stack = canonicalModelStack();

        for (int i = 0; i < roots.size(); i++) {
            capturePart("r" + i, null, roots.get(i),
                    stack, reflectedNames, nodes, sourceNodes,
                    geometryBounds, pivotBounds, nonUniformScale, visited);
        }

        // Cube bounds take precedence. Pivot bounds are used only when no part had any cube, as in
        // a rig of empty grouping parts.
        BodyBounds bounds = geometryBounds.toBounds()
                .or(() -> pivotBounds.toBounds())
                .orElseThrow(() -> new IllegalArgumentException("Lionfish model produced no finite bind-space bounds"));
        return new Capture(new SourceRigSnapshot(key, nodes, bounds, nonUniformScale[0]),
                Map.copyOf(sourceNodes));
    }

    /** Canonical model-space stack: flipped on X and Y, then lowered by 1.5 units. */
    static PoseStack canonicalModelStack() {
        PoseStack stack = new PoseStack();
        stack.scale(-1.0F, -1.0F, 1.0F);
        // The translation runs inside the flipped frame, so a point maps as (x, y, z) to (-x, 1.5
        // - y, z): source y 1.5 (24 pixels) lands at 0 and source y 0 lands at 1.5.
        stack.translate(0.0F, -1.5F, 0.0F);
        return stack;
    }

    /**
     * Uses the stored default pose when any default scale is set; an all-zero
     * default scale falls back to the part's current values.
     */
    static BindValues bindValues(AdvancedModelBox part) {
        boolean stored = part.defaultscaleX != 0.0F
                || part.defaultscaleY != 0.0F
                || part.defaultscaleZ != 0.0F;
        // Positions are in pixels and are divided by 16 later. Rotations go to JOML's rotationZYX,
        // which takes radians.
        return stored
                ? new BindValues(
                        part.defaultPositionX, part.defaultPositionY, part.defaultPositionZ,
                        part.defaultRotationX, part.defaultRotationY, part.defaultRotationZ,
                        part.defaultscaleX, part.defaultscaleY, part.defaultscaleZ)
                : new BindValues(
                        part.rotationPointX, part.rotationPointY, part.rotationPointZ,
                        part.rotateAngleX, part.rotateAngleY, part.rotateAngleZ,
                        part.xScale, part.yScale, part.zScale);
    }

    /**
     * On entry the stack's top is the parent's accumulated pose. Each call that gets past the
     * first check pushes exactly once and pops once at the end, so every sibling starts from the
     * same parent pose.
     */
    private static void capturePart(String nodeId,
                                    String parentId,
                                    AdvancedModelBox part,
                                    PoseStack stack,
                                    Map<AdvancedModelBox, String> reflectedNames,
                                    Map<String, SourceNodeSnapshot> nodes,
                                    Map<String, AdvancedModelBox> sourceNodes,
                                    BoundsAccumulator globalGeometry,
                                    BoundsAccumulator globalPivots,
                                    boolean[] nonUniformScale,
                                    Set<AdvancedModelBox> visited) {
        // Returns before pushPose, which keeps the stack balanced for null or already-visited
        // parts.
        if (part == null || !visited.add(part)) return;

        // A part is placed with its parent's full transform followed by its own
        // offset, rotation and scale.
        BindValues bind = bindValues(part);
        Matrix4f parentPose = new Matrix4f(stack.last().pose());
        // The pivot is the part's own offset seen through the parent's transform, taken before
        // this part's rotation and scale. With only the canonical stack above it, positionY 24
        // gives pivot y 0.
        SkeletonVec3 pivot = transformPoint(parentPose,
                bind.positionX / 16.0F, bind.positionY / 16.0F, bind.positionZ / 16.0F);
        globalPivots.include(pivot);

        // For example, scale (1, 1, 1.2) differs by 0.2 on two pairs, which is well above the
        // epsilon, so the flag is set.
        if (Math.abs(bind.scaleX - bind.scaleY) > SCALE_EPSILON
                || Math.abs(bind.scaleX - bind.scaleZ) > SCALE_EPSILON
                || Math.abs(bind.scaleY - bind.scaleZ) > SCALE_EPSILON) {
            nonUniformScale[0] = true;
        }

        stack.pushPose();
        stack.translate(bind.positionX / 16.0F, bind.positionY / 16.0F, bind.positionZ / 16.0F);
        // Equivalent to rotating about Z, then Y, then X in matrix order, so a vertex is turned
        // about X first.
        stack.mulPose(new Quaternionf().rotationZYX(bind.rotationZ, bind.rotationY, bind.rotationX));
        stack.scale(bind.scaleX, bind.scaleY, bind.scaleZ);

        // getUnnormalizedRotation tolerates scaled basis columns, so the extracted orientation
        // ignores accumulated scale. It does include the canonical flip, which is a half turn
        // about Z.
        Quaternionf q = new Matrix4f(stack.last().pose()).getUnnormalizedRotation(new Quaternionf());
        // The transform pairs the joint position with the part's absolute orientation, not one
        // relative to its parent.
        RigidTransform transform = new RigidTransform(pivot, new SkeletonQuat(q.x(), q.y(), q.z(), q.w()));

        BoundsAccumulator own = new BoundsAccumulator();
        if (part.cubeList != null) {
            ObjectListIterator<LionfishModelRenderUtils.ModelBox> cubes = part.cubeList.iterator();
            while (cubes.hasNext()) {
                LionfishModelRenderUtils.ModelBox cube = cubes.next();
                // Cubes are transformed with the full pose, including this part's scale, so bounds
                // are in canonical model space.
                BodyBounds cubeBounds = captureCubeBounds(stack.last().pose(), cube);
                if (cubeBounds == null) continue;
                own.include(cubeBounds);
                globalGeometry.include(cubeBounds);
            }
        }
        Optional<BodyBounds> ownBounds = own.toBounds();
        // A flat cube still counts, for example zero width with a height of 0.5. A part with no
        // cubes or only point-sized cubes does not.
        boolean renderable = ownBounds
                .map(b -> b.width() > GEOMETRY_EPSILON
                        || b.height() > GEOMETRY_EPSILON
                        || b.depth() > GEOMETRY_EPSILON)
                .orElse(false);

        nodes.put(nodeId, new SourceNodeSnapshot(
                nodeId, semanticName(part, reflectedNames), Optional.ofNullable(parentId),
                transform, ownBounds, renderable));
        sourceNodes.put(nodeId, part);

        if (part.childModels != null) {
            int childIndex = 0;
            ObjectListIterator<BasicModelPart> children = part.childModels.iterator();
            while (children.hasNext()) {
                BasicModelPart child = children.next();
                if (child instanceof AdvancedModelBox box) {
                    // The index advances only for AdvancedModelBox children and before the visited
                    // check. Children [A, plain part, B] become "/0" and "/1", and a repeated
                    // child still uses up an index.
                    capturePart(nodeId + "/" + childIndex++, nodeId, box,
                            stack, reflectedNames, nodes, sourceNodes,
                            globalGeometry, globalPivots, nonUniformScale, visited);
                }
            }
        }

        // Restores the parent's pose for the next sibling.
        stack.popPose();
    }

    private static String semanticName(AdvancedModelBox part,
                                       Map<AdvancedModelBox, String> reflectedNames) {
        // An explicit non-blank box name wins over a field name. A part with neither gets the
        // empty string.
        if (part.boxName != null && !part.boxName.isBlank()) return part.boxName;
        return reflectedNames.getOrDefault(part, "");
    }

    /**
     * Walks from the concrete model class up through AdvancedEntityModel, collecting non-static
     * fields typed as AdvancedModelBox. putIfAbsent keeps the first name found, so subclass fields
     * win over superclass ones. Within one class, getDeclaredFields gives no fixed order.
     */
    private static Map<AdvancedModelBox, String> reflectedPartNames(AdvancedEntityModel<?> model) {
        IdentityHashMap<AdvancedModelBox, String> names = new IdentityHashMap<>();
        for (Class<?> type = model.getClass();
             type != null && AdvancedEntityModel.class.isAssignableFrom(type);
             type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        || !AdvancedModelBox.class.isAssignableFrom(field.getType())) continue;
                try {
                    // setAccessible can throw when module access is denied, and the catch below
                    // then skips the field.
                    if (!field.canAccess(model)) field.setAccessible(true);
                    Object value = field.get(model);
                    if (value instanceof AdvancedModelBox box) {
                        names.putIfAbsent(box, field.getName());
                    }
                } catch (Throwable ignored) {
                    // Field names are optional; an inaccessible field is skipped.
                }
            }
        }
        return names;
    }

    /**
     * Transforms all eight cube corners (given in pixels) and keeps their axis-aligned min and
     * max. A rotated cube therefore yields a box larger than the cube itself.
     */
    private static BodyBounds captureCubeBounds(Matrix4f pose, LionfishModelRenderUtils.ModelBox cube) {
        if (cube == null) return null;
        BoundsAccumulator bounds = new BoundsAccumulator();
        float[] xs = new float[]{cube.posX1 / 16.0F, cube.posX2 / 16.0F};
        float[] ys = new float[]{cube.posY1 / 16.0F, cube.posY2 / 16.0F};
        float[] zs = new float[]{cube.posZ1 / 16.0F, cube.posZ2 / 16.0F};
        for (float x : xs) {
            for (float y : ys) {
                for (float z : zs) {
                    bounds.include(transformPoint(pose, x, y, z));
                }
            }
        }
        return bounds.toBounds().orElse(null);
    }

    private static SkeletonVec3 transformPoint(Matrix4f pose, float x, float y, float z) {
        // w is 1 so the pose's translation applies. The resulting w is dropped, which fits the
        // affine poses used here.
        Vector4f vector = new Vector4f(x, y, z, 1.0F);
        vector.mul(pose);
        return new SkeletonVec3(vector.x(), vector.y(), vector.z());
    }

    /**
     * Positions are in pixels (1/16 of a unit), rotations in radians, and scales are plain
     * factors.
     */
    record BindValues(float positionX, float positionY, float positionZ,
                      float rotationX, float rotationY, float rotationZ,
                      float scaleX, float scaleY, float scaleZ) {}

    private static final class BoundsAccumulator {
        /**
         * Starts at opposite infinities so the first point sets both min and max. The any flag,
         * not these values, tells whether the accumulator is empty.
         */
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        boolean any;

        void include(SkeletonVec3 p) {
            any = true;
            minX = Math.min(minX, p.x());
            minY = Math.min(minY, p.y());
            minZ = Math.min(minZ, p.z());
            maxX = Math.max(maxX, p.x());
            maxY = Math.max(maxY, p.y());
            maxZ = Math.max(maxZ, p.z());
        }

        void include(BodyBounds b) {
            // Only the two corners are needed because both boxes are axis-aligned.
            include(b.min());
            include(b.max());
        }

        Optional<BodyBounds> toBounds() {
            return any ? Optional.of(new BodyBounds(
                    new SkeletonVec3(minX, minY, minZ),
                    new SkeletonVec3(maxX, maxY, maxZ))) : Optional.empty();
        }
    }

    private LionfishSourceRigAdapter() {}
}
