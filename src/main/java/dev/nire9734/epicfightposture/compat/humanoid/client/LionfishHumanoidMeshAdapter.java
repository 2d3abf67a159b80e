/*
 * Converts a Lionfish AdvancedEntityModel into an Epic Fight SkinnedMesh skinned against a
 * humanoid skeleton. The primary path captures the source rig, analyses it, resolves a skeleton
 * descriptor and builds a skin-weight resolver; the secondary path reuses a given descriptor
 * instead. bake then walks each root box recursively through one PoseStack, reads cube quads by
 * reflection, weights each quad corner and classifies it as rigid or deforming. It subdivides
 * quads whose corner weights differ and writes vertices and triangle indices under one shared
 * part. Any failure becomes an unsupported result carrying a reason string, and the reflection
 * handles are cached lazily in shared static state.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.github.L_Ender.lionfishapi.client.model.tools.AdvancedEntityModel;
import com.github.L_Ender.lionfishapi.client.model.tools.AdvancedModelBox;
import com.github.L_Ender.lionfishapi.client.model.tools.BasicModelPart;
import com.github.L_Ender.lionfishapi.client.model.tools.LionfishModelRenderUtils;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.retarget.HumanoidSkinWeightResolver;
import dev.nire9734.epicfightposture.compat.humanoid.retarget.SecondaryDeformationPolicy;
import dev.nire9734.epicfightposture.compat.humanoid.rig.ConservativeHumanoidSemanticAnalyzer;
import dev.nire9734.epicfightposture.compat.humanoid.rig.HumanoidSemanticAnalysis;
import dev.nire9734.epicfightposture.compat.humanoid.rig.HumanoidSkeletonResolver;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.MeshPartDefinition;
import yesman.epicfight.api.client.model.SingleGroupVertexBuilder;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec2f;
import yesman.epicfight.api.utils.math.Vec3f;

public final class LionfishHumanoidMeshAdapter {
    /**
     * The one part every baked triangle is filed under, so the index map only ever holds this
     * single key.
     */
    private static final MeshPartDefinition PART = new RuntimeLionfishPart("lionfish_humanoid");
    /**
     * Extents at or below this many model pixels count as zero when isPlanarCube tests a cube.
     */
    private static final float PLANAR_EPSILON_PIXELS = 0.0001F;
    /**
     * Built on first use by reflection(); volatile so the unlocked fast-path read sees a fully
     * constructed instance.
     */
    private static volatile ReflectionAccess reflectionAccess;

    /**
     * Any Throwable, errors included, is turned into an unsupported Result. Its reason is the
     * simple class name plus the message in parentheses when one exists, e.g. "Lionfish humanoid
     * mesh bake failed: IllegalStateException (bad rig)".
     */
    public static Result analyseAndBake(AdvancedEntityModel<?> source, SkeletonKey key) {
        Objects.requireNonNull(source, "model");
        Objects.requireNonNull(key, "key");
        try {
            LionfishSourceRigAdapter.Capture capture = LionfishSourceRigAdapter.capture(source, key);
            RigFixtureCapture.capture(capture.snapshot());
            HumanoidSemanticAnalysis analysis =
                    ConservativeHumanoidSemanticAnalyzer.INSTANCE.analyze(capture.snapshot());
            HumanoidSkeletonDescriptor descriptor =
                    HumanoidSkeletonResolver.resolve(capture.snapshot(), analysis);
            HumanoidSkinWeightResolver weights =
                    new HumanoidSkinWeightResolver(capture.snapshot(), analysis, descriptor);
            // false keeps going past unclassifiable quads and boxes with no source id, baking them
            // with their sampled weights or skipping them.
            BakeOutput bake = bake(source, capture, weights, false);
            if (bake == null || bake.mesh() == null) {
                return Result.unsupported("mesh bake produced no vertices");
            }
            return Result.supported(descriptor, bake.mesh());
        } catch (Throwable throwable) {
            return Result.unsupported("Lionfish humanoid mesh bake failed: "
                    + throwable.getClass().getSimpleName()
                    + (throwable.getMessage() == null ? "" : " (" + throwable.getMessage() + ")"));
        }
    }

    /**
     * Package-private variant that takes an already resolved descriptor, so the weights it
     * produces refer to that descriptor's joint ids and not to a freshly resolved skeleton.
     */
    static SecondaryResult analyseAndBakeSecondary(AdvancedEntityModel<?> source, SkeletonKey key,
            HumanoidSkeletonDescriptor descriptor) {
        Objects.requireNonNull(source, "model");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(descriptor, "primaryDescriptor");
        try {
            LionfishSourceRigAdapter.Capture capture = LionfishSourceRigAdapter.capture(source, key);
            HumanoidSemanticAnalysis analysis =
                    ConservativeHumanoidSemanticAnalyzer.INSTANCE.analyze(capture.snapshot());
            HumanoidSkinWeightResolver weights =
                    new HumanoidSkinWeightResolver(capture.snapshot(), analysis, descriptor);
            // true makes any unclassifiable quad or unknown box abort the whole bake, which then
            // returns null.
            BakeOutput bake = bake(source, capture, weights, true);
            if (bake == null || bake.mesh() == null) {
                return SecondaryResult.unsupported("secondary mesh bake produced no vertices");
            }
            // Accepted only if at least one quad was classified as non-rigid; geometry bound
            // entirely to single joints is refused.
            if (!bake.deformableGeometry()) {
                return SecondaryResult.unsupported("secondary geometry is rigid-only");
            }
            return SecondaryResult.supported(bake.mesh());
        } catch (Throwable throwable) {
            return SecondaryResult.unsupported("Lionfish secondary mesh bake failed: "
                    + throwable.getClass().getSimpleName()
                    + (throwable.getMessage() == null ? "" : " (" + throwable.getMessage() + ")"));
        }
    }

    /**
     * Returns null when a part aborted or nothing produced a vertex; otherwise the mesh plus
     * whether any quad deforms.
     */
    private static BakeOutput bake(AdvancedEntityModel<?> source, LionfishSourceRigAdapter.Capture capture,
            HumanoidSkinWeightResolver weights, boolean failOnAmbiguousSecondary)
            throws ReflectiveOperationException {
        // Identity map from box object to capture id, so lookups match the exact box instance and
        // ignore any equals override.
        IdentityHashMap<AdvancedModelBox, String> sourceIds = new IdentityHashMap<>();
        capture.sourceNodes().forEach((id, node) -> sourceIds.put(node, id));

        List<SingleGroupVertexBuilder> vertices = new ArrayList<>();
        Map<MeshPartDefinition, IntList> indices = new LinkedHashMap<>();
        PoseStack stack = LionfishSourceRigAdapter.canonicalModelStack();
        BakeStats stats = new BakeStats();
        for (AdvancedModelBox root : source.getAllParts()) {
            // Only parentless boxes start a walk; children are reached through bakePart's
            // recursion under their parent's transform, so starting from them too would bake them
            // twice.
            if (root == null || root.getParent() != null) continue;
            if (!bakePart(root, stack, sourceIds, weights, failOnAmbiguousSecondary, stats, vertices, indices)) {
                return null;
            }
        }
        if (vertices.isEmpty()) return null;
        return new BakeOutput(
                SingleGroupVertexBuilder.loadVertexInformation(vertices, indices), stats.deformableGeometry);
    }

    /**
     * Returns false only to carry an abort up from bakeCube or a child; skipped boxes still return
     * true.
     */
    private static boolean bakePart(AdvancedModelBox source, PoseStack stack,
            IdentityHashMap<AdvancedModelBox, String> sourceIds, HumanoidSkinWeightResolver weights,
            boolean failOnAmbiguousSecondary, BakeStats stats,
            List<SingleGroupVertexBuilder> vertices, Map<MeshPartDefinition, IntList> indices)
            throws ReflectiveOperationException {
        // showModel false skips the box and its whole subtree, while isHidden below only skips the
        // box's own cubes and still walks its children.
        if (source == null || !source.showModel) return true;
        String sourceId = sourceIds.get(source);
        // A box the capture does not know is skipped with its children in the primary bake and
        // aborts the secondary one.
        if (sourceId == null) return !failOnAmbiguousSecondary;
        LionfishSourceRigAdapter.BindValues bindValues = LionfishSourceRigAdapter.bindValues(source);
        // Popping in finally restores the parent transform on every exit, including early returns
        // and exceptions.
        stack.pushPose();
        try {
            // Bind positions are in model pixels; dividing by 16 matches the block units that
            // modelPosition gives cube vertices.
            stack.translate(
                    bindValues.positionX() / 16F,
                    bindValues.positionY() / 16F,
                    bindValues.positionZ() / 16F);
            // rotationZYX composes Z·Y·X, so a local vector is turned about X first, then Y, then
            // Z.
            stack.mulPose(new Quaternionf().rotationZYX(
                    bindValues.rotationZ(), bindValues.rotationY(), bindValues.rotationX()));
            stack.scale(
                    bindValues.scaleX(), bindValues.scaleY(), bindValues.scaleZ());
            if (!source.isHidden() && source.cubeList != null) {
                for (LionfishModelRenderUtils.ModelBox cube : source.cubeList) {
                    if (!bakeCube(cube, sourceId, stack, weights, failOnAmbiguousSecondary,
                            stats, vertices, indices)) return false;
                }
            }
            if (source.childModels != null) {
                for (BasicModelPart child : source.childModels) {
                    if (child instanceof AdvancedModelBox childBox
                            && !bakePart(childBox, stack, sourceIds, weights, failOnAmbiguousSecondary,
                                    stats, vertices, indices)) return false;
                }
            }
            return true;
        } finally {
            stack.popPose();
        }
    }

    private static boolean bakeCube(LionfishModelRenderUtils.ModelBox cube, String sourceId, PoseStack stack,
            HumanoidSkinWeightResolver weights, boolean failOnAmbiguousSecondary, BakeStats stats,
            List<SingleGroupVertexBuilder> vertices, Map<MeshPartDefinition, IntList> indices)
            throws ReflectiveOperationException {
        if (cube == null) return true;
        ReflectionAccess access = reflection();
        // The quads array is read from the private field; a null array means the cube has nothing
        // to bake.
        Object quadObject = access.quadsField.get(cube);
        if (quadObject == null) return true;
        // Flat cubes use the surface-attachment classifier; solid cubes use the general one.
        boolean planarCube = isPlanarCube(cube);
        for (int quadIndex = 0; quadIndex < Array.getLength(quadObject); quadIndex++) {
            Object quad = Array.get(quadObject, quadIndex);
            if (quad == null) continue;
            QuadFields fields = access.quadFields(quad.getClass());
            Object vertexArray = fields.vertices.get(quad);
            Object normalValue = fields.normal.get(quad);
            // Quads without exactly four vertices or without a Vector3f normal are skipped instead
            // of failing the bake.
            if (vertexArray == null || Array.getLength(vertexArray) != 4 || !(normalValue instanceof Vector3f n)) {
                continue;
            }
            SourceVertex[] sourceVertices = readQuadVertices(vertexArray, access);
            if (sourceVertices == null) continue;
            // Copied so the source quad's normal is not changed by the transform below.
            Vector3f normal = new Vector3f(n);
            normal.mul(stack.last().normal());
            // Normalised only when non-zero, which avoids producing NaN from a degenerate normal.
            if (normal.lengthSquared() > 1.0E-8F) normal.normalize();

            HumanoidSkinWeightResolver.SkinWeights[] cornerWeights =
                    new HumanoidSkinWeightResolver.SkinWeights[4];
            // Corners are taken in order 0,1,2,3: edges 0→1 and 3→2 run along u, and 0→3 and 1→2
            // run along v.
            for (int i = 0; i < sourceVertices.length; i++) {
                SkeletonVec3 bindPosition = modelPosition(sourceVertices[i].position(), stack);
                cornerWeights[i] = weights.weights(sourceId, bindPosition);
            }
            Optional<SecondaryDeformationPolicy.Decision> decision = planarCube
                    ? SecondaryDeformationPolicy.classifySurfaceAttachment(List.of(cornerWeights))
                    : SecondaryDeformationPolicy.classify(List.of(cornerWeights));
            // With no decision, the primary bake keeps the quad with per-vertex sampled weights,
            // while the secondary bake aborts.
            if (decision.isEmpty() && failOnAmbiguousSecondary) {
                return false;
            }
            int rigidJoint = -1;
            boolean planarSegmented = false;
            if (decision.isPresent()) {
                // A rigid decision binds the whole quad to one joint and turns off subdivision;
                // otherwise the quad marks the mesh deformable and may ask for per-vertex
                // dominant-joint binding.
                if (decision.get().rigid()) {
                    rigidJoint = decision.get().rigidJointId();
                } else {
                    planarSegmented = decision.get().segmented();
                    stats.deformableGeometry = true;
                }
            }
            // Subdivide only along directions whose opposite edges carry differing weights; rigid faces stay whole.
            boolean uVaries = rigidJoint < 0
                    && (SkinningSubdivision.weightsDiffer(cornerWeights[0], cornerWeights[1])
                    || SkinningSubdivision.weightsDiffer(cornerWeights[3], cornerWeights[2]));
            boolean vVaries = rigidJoint < 0
                    && (SkinningSubdivision.weightsDiffer(cornerWeights[0], cornerWeights[3])
                    || SkinningSubdivision.weightsDiffer(cornerWeights[1], cornerWeights[2]));
            // Edge lengths are measured in untransformed source pixels, taking the longer of each
            // pair of opposite edges.
            float uLength = Math.max(sourceVertices[0].position().distance(sourceVertices[1].position()),
                    sourceVertices[3].position().distance(sourceVertices[2].position()));
            float vLength = Math.max(sourceVertices[0].position().distance(sourceVertices[3].position()),
                    sourceVertices[1].position().distance(sourceVertices[2].position()));
            int uSegments = SkinningSubdivision.segmentCount(uLength, uVaries);
            int vSegments = SkinningSubdivision.segmentCount(vLength, vVaries);
            bakeSubdividedQuad(sourceVertices, normal, sourceId, stack, weights, rigidJoint,
                    planarSegmented, uSegments, vSegments, vertices, indices);
        }
        return true;
    }

    /**
     * True when at least one axis extent is within the epsilon, so a flat plane or a line both
     * count as planar.
     */
    private static boolean isPlanarCube(LionfishModelRenderUtils.ModelBox cube) {
        int degenerateAxes = 0;
        if (Math.abs(cube.posX2 - cube.posX1) <= PLANAR_EPSILON_PIXELS) degenerateAxes++;
        if (Math.abs(cube.posY2 - cube.posY1) <= PLANAR_EPSILON_PIXELS) degenerateAxes++;
        if (Math.abs(cube.posZ2 - cube.posZ1) <= PLANAR_EPSILON_PIXELS) degenerateAxes++;
        return degenerateAxes >= 1;
    }

    /**
     * Returns null if any vertex or position is missing, which skips the whole quad; positions are
     * copied so later lerps cannot alter the source model.
     */
    private static SourceVertex[] readQuadVertices(Object vertexArray, ReflectionAccess access)
            throws ReflectiveOperationException {
        SourceVertex[] vertices = new SourceVertex[4];
        for (int i = 0; i < vertices.length; i++) {
            Object vertex = Array.get(vertexArray, i);
            if (vertex == null) return null;
            VertexFields vertexFields = access.vertexFields(vertex.getClass());
            Object position = vertexFields.position.get(vertex);
            if (!(position instanceof Vector3f p)) return null;
            vertices[i] = new SourceVertex(
                    new Vector3f(p),
                    vertexFields.textureU.getFloat(vertex),
                    vertexFields.textureV.getFloat(vertex));
        }
        return vertices;
    }

    /**
     * Emits a (uSegments+1)×(vSegments+1) grid of vertices, rows ordered by v, then two triangles
     * per cell. For example, 2×1 segments gives 6 vertices and 4 triangles. Both counts are
     * divisors below, so each must be at least 1.
     */
    private static void bakeSubdividedQuad(SourceVertex[] source, Vector3f normal, String sourceId,
            PoseStack stack, HumanoidSkinWeightResolver weights, int rigidJoint,
            boolean planarSegmented, int uSegments, int vSegments,
            List<SingleGroupVertexBuilder> vertices, Map<MeshPartDefinition, IntList> indices) {
        // New vertices follow whatever earlier quads appended, so indices are offset from this
        // base.
        int base = vertices.size();
        for (int vStep = 0; vStep <= vSegments; vStep++) {
            float tV = vStep / (float) vSegments;
            for (int uStep = 0; uStep <= uSegments; uStep++) {
                float tU = uStep / (float) uSegments;
                SourceVertex sample = interpolate(source, tU, tV);
                SkeletonVec3 bindPosition = modelPosition(sample.position(), stack);
                // Weights are resampled at every grid point; the planar-segmented case needs them
                // to pick each vertex's dominant joint.
                HumanoidSkinWeightResolver.SkinWeights sampledWeights = weights.weights(sourceId, bindPosition);
                // The quad's rigid joint wins, then a dominant-joint rigid binding for
                // planar-segmented quads, else the blended weights. Only two joint slots are
                // filled and the third is left zero.
                HumanoidSkinWeightResolver.SkinWeights vertexWeights = rigidJoint >= 0
                        ? HumanoidSkinWeightResolver.SkinWeights.rigid(rigidJoint)
                        : planarSegmented
                        ? HumanoidSkinWeightResolver.SkinWeights.rigid(
                                SecondaryDeformationPolicy.dominantJoint(sampledWeights))
                        : sampledWeights;
                vertices.add(new SingleGroupVertexBuilder()
                        .setPosition(new Vec3f(bindPosition.x(), bindPosition.y(), bindPosition.z()))
                        .setNormal(new Vec3f(normal.x(), normal.y(), normal.z()))
                        .setTextureCoordinate(new Vec2f(sample.textureU(), sample.textureV()))
                        .setEffectiveJointIDs(new Vec3f(
                                vertexWeights.firstJoint(), vertexWeights.secondJoint(), 0F))
                        .setEffectiveJointWeights(new Vec3f(
                                vertexWeights.firstWeight(), vertexWeights.secondWeight(), 0F))
                        .setEffectiveJointNumber(vertexWeights.count()));
            }
        }
        IntList index = indices.computeIfAbsent(PART, ignored -> new IntArrayList());
        int row = uSegments + 1;
        for (int vStep = 0; vStep < vSegments; vStep++) {
            for (int uStep = 0; uStep < uSegments; uStep++) {
                // Example with uSegments 2 (row 3), base 10, vStep 0, uStep 1: the corners are 11,
                // 12, 14 and 15.
                int topLeft = base + vStep * row + uStep;
                int topRight = topLeft + 1;
                int bottomLeft = topLeft + row;
                int bottomRight = bottomLeft + 1;
                // Both triangles of a cell use the same winding, (TL,TR,BL) then (BL,TR,BR).
                addTriangle(index, topLeft, topRight, bottomLeft);
                addTriangle(index, bottomLeft, topRight, bottomRight);
            }
        }
    }

    /**
     * Bilinear blend: it interpolates along the 0→1 and 3→2 edges by tU, then between those
     * results by tV. (0,0) returns corner 0 and (1,1) returns corner 2, for both position and
     * texture coordinates.
     */
    private static SourceVertex interpolate(SourceVertex[] source, float tU, float tV) {
        // The copy is needed because JOML lerp mutates its receiver; top is then reused as the
        // result.
        Vector3f top = new Vector3f(source[0].position()).lerp(source[1].position(), tU);
        Vector3f bottom = new Vector3f(source[3].position()).lerp(source[2].position(), tU);
        Vector3f position = top.lerp(bottom, tV);
        float u = lerp(lerp(source[0].textureU(), source[1].textureU(), tU),
                lerp(source[3].textureU(), source[2].textureU(), tU), tV);
        float v = lerp(lerp(source[0].textureV(), source[1].textureV(), tU),
                lerp(source[3].textureV(), source[2].textureV(), tU), tV);
        return new SourceVertex(position, u, v);
    }

    /**
     * Scales pixels to blocks and applies the full pose with w = 1, so translation is included.
     */
    private static SkeletonVec3 modelPosition(Vector3f sourcePosition, PoseStack stack) {
        Vector4f p = new Vector4f(
                sourcePosition.x() / 16F, sourcePosition.y() / 16F, sourcePosition.z() / 16F, 1F);
        p.mul(stack.last().pose());
        return new SkeletonVec3(p.x(), p.y(), p.z());
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Each corner is written as three equal ints, so one triangle adds nine entries.
     */
    private static void addTriangle(IntList list, int first, int second, int third) {
        add3(list, first); add3(list, second); add3(list, third);
    }

    private static void add3(IntList list, int value) {
        list.add(value); list.add(value); list.add(value);
    }

    /**
     * Double-checked locking: the fast path reads the volatile once. If the field lookup throws,
     * nothing is cached and the next call retries.
     */
    private static ReflectionAccess reflection() throws ReflectiveOperationException {
        ReflectionAccess cached = reflectionAccess;
        if (cached != null) return cached;
        synchronized (LionfishHumanoidMeshAdapter.class) {
            if (reflectionAccess == null) {
                Field field = LionfishModelRenderUtils.ModelBox.class.getDeclaredField("quads");
                field.setAccessible(true);
                reflectionAccess = new ReflectionAccess(field);
            }
            return reflectionAccess;
        }
    }

    /**
     * A supported result always carries reason "ok"; an unsupported one has a null descriptor and
     * a null mesh.
     */
    public record Result(boolean supported, HumanoidSkeletonDescriptor descriptor, SkinnedMesh mesh, String reason) {
        static Result supported(HumanoidSkeletonDescriptor descriptor, SkinnedMesh mesh) {
            return new Result(true, descriptor, mesh, "ok");
        }
        static Result unsupported(String reason) {
            return new Result(false, null, null, reason);
        }
    }

    record SecondaryResult(boolean supported, SkinnedMesh mesh, String reason) {
        static SecondaryResult supported(SkinnedMesh mesh) {
            return new SecondaryResult(true, mesh, "ok");
        }

        static SecondaryResult unsupported(String reason) {
            return new SecondaryResult(false, null, reason);
        }
    }

    private record BakeOutput(SkinnedMesh mesh, boolean deformableGeometry) {
    }

    /**
     * Mutable flag shared across one bake's recursion; it is set once any quad is classified as
     * non-rigid.
     */
    private static final class BakeStats {
        boolean deformableGeometry;
    }

    /**
     * Field handles are cached per runtime class because quads and vertices are reached as plain
     * Objects. The synchronized methods guard the two HashMaps.
     */
    private static final class ReflectionAccess {
        final Field quadsField;
        final Map<Class<?>, QuadFields> quads = new HashMap<>();
        final Map<Class<?>, VertexFields> vertices = new HashMap<>();

        ReflectionAccess(Field field) {
            this.quadsField = field;
        }

        /**
         * getDeclaredField looks only at the exact class, so a subclass that inherits these fields
         * would throw here.
         */
        synchronized QuadFields quadFields(Class<?> type) throws ReflectiveOperationException {
            QuadFields fields = quads.get(type);
            if (fields == null) {
                Field verticesField = type.getDeclaredField("vertexPositions");
                Field normalField = type.getDeclaredField("normal");
                verticesField.setAccessible(true); normalField.setAccessible(true);
                fields = new QuadFields(verticesField, normalField); quads.put(type, fields);
            }
            return fields;
        }

        synchronized VertexFields vertexFields(Class<?> type) throws ReflectiveOperationException {
            VertexFields fields = vertices.get(type);
            if (fields == null) {
                Field position = type.getDeclaredField("position");
                Field u = type.getDeclaredField("textureU");
                Field v = type.getDeclaredField("textureV");
                position.setAccessible(true); u.setAccessible(true); v.setAccessible(true);
                fields = new VertexFields(position, u, v); vertices.put(type, fields);
            }
            return fields;
        }
    }

    private record SourceVertex(Vector3f position, float textureU, float textureV) {}
    private record QuadFields(Field vertices, Field normal) {}
    private record VertexFields(Field position, Field textureU, Field textureV) {}

    /**
     * The record's equality rests on partName; here only the single PART instance is ever used as
     * the index key.
     */
    private record RuntimeLionfishPart(String partName) implements MeshPartDefinition {
        @Override
        public Mesh.RenderProperties renderProperties() {
            return null;
        }

        @Override
        public Supplier<OpenMatrix4f> getModelPartAnimationProvider() {
            return () -> null;
        }
    }

    private LionfishHumanoidMeshAdapter() {}
}
