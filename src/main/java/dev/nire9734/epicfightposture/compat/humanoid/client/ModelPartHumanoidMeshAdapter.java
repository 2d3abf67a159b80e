/*
 * Turns the ModelPart cubes of a hierarchical model into EpicFight skinned meshes: one body mesh
 * and one mesh per attachment node. analyseAndBake captures the model's rig and derives a humanoid
 * skeleton and a skin weight resolver from it. It then feeds every cube through bakeCube, which
 * reads polygons, vertices, normals and texture coordinates by reflection, poses them and weights
 * each vertex. The reflected fields are found mostly by field type and cached per class. Every
 * failure is reported as an unsupported Result instead of an exception.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import dev.nire9734.epicfightposture.compat.humanoid.retarget.HumanoidSkinWeightResolver;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.MeshPartDefinition;
import yesman.epicfight.api.client.model.SingleGroupVertexBuilder;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec2f;
import yesman.epicfight.api.utils.math.Vec3f;

/**
 * Bakes the cubes of a HierarchicalModel's ModelParts into an EpicFight skinned mesh,
 * with joint weights from the humanoid skin weight resolver, plus one mesh per
 * attachment node.
 */
public final class ModelPartHumanoidMeshAdapter {
    /**
     * A single shared part key: every baked quad, whether body or attachment, goes into the index
     * list under this key, so each mesh has exactly one part.
     */
    private static final MeshPartDefinition PART = new RuntimeModelPart("modelpart_humanoid");

    /**
     * Cached polygon array field of ModelPart.Cube; volatile so the unlocked fast-path read in
     * cubePolygonsField sees a fully published value.
     */
    private static volatile Field cubePolygonsField;
    /**
     * Per-class field caches, read and written only inside the static synchronized lookup methods.
     */
    private static final Map<Class<?>, PolygonFields> POLYGON_FIELDS = new HashMap<>();
    private static final Map<Class<?>, VertexFields> VERTEX_FIELDS = new HashMap<>();

    private ModelPartHumanoidMeshAdapter() {
    }

    /**
     * Runs the steps in a fixed order because each one consumes the previous output: capture the
     * rig, record its snapshot, analyse it, resolve the skeleton, build the weights, pick the
     * excluded geometry, then bake the body and attachments with the same weights and exclusions.
     * Any Throwable becomes an unsupported result whose reason is the exception's simple class
     * name plus its message in parentheses, e.g. "ModelPart humanoid mesh bake failed:
     * NoSuchFieldException (ModelPart polygon fields)".
     */
    public static Result analyseAndBake(HierarchicalModel<?> model, SkeletonKey key) {
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(key, "key");
        try {
            ModelPartSourceRigAdapter.Capture capture =
                    ModelPartSourceRigAdapter.capture(model, key);
            RigFixtureCapture.capture(capture.snapshot());
            HumanoidSemanticAnalysis analysis =
                    ConservativeHumanoidSemanticAnalyzer.INSTANCE.analyze(capture.snapshot());
            HumanoidSkeletonDescriptor descriptor =
                    HumanoidSkeletonResolver.resolve(capture.snapshot(), analysis);
            HumanoidSkinWeightResolver weights = new HumanoidSkinWeightResolver(
                    capture.snapshot(), analysis, descriptor);

            java.util.Set<String> excludedGeometry =
                    ModelPartAlternateGeometry.excludedGeometryNodes(capture.snapshot(), analysis);
            SkinnedMesh mesh = bakeBody(capture, weights, excludedGeometry);
            ModelPartAttachmentPlan attachments = bakeAttachments(capture, weights, excludedGeometry);
            // Attachments alone are not enough: with no body vertices the whole result is
            // unsupported, and the baked attachments are discarded.
            return mesh == null
                    ? Result.unsupported("mesh bake produced no body vertices")
                    : Result.supported(descriptor, mesh, attachments);
        } catch (Throwable throwable) {
            return Result.unsupported("ModelPart humanoid mesh bake failed: "
                    + throwable.getClass().getSimpleName()
                    + (throwable.getMessage() == null ? "" : " (" + throwable.getMessage() + ")"));
        }
    }

    /**
     * Bakes every non-attachment cube whose node is not excluded into one mesh, and returns null
     * when no complete quad survives, which the caller treats as unsupported.
     */
    private static SkinnedMesh bakeBody(ModelPartSourceRigAdapter.Capture capture,
                                        HumanoidSkinWeightResolver weights,
                                        java.util.Set<String> excludedGeometry)
            throws ReflectiveOperationException {
        List<SingleGroupVertexBuilder> vertices = new ArrayList<>();
        Map<MeshPartDefinition, IntList> indices = new LinkedHashMap<>();
        for (ModelPartSourceRigAdapter.CubeEntry entry : capture.cubes()) {
            if (entry.attachment() || excludedGeometry.contains(entry.nodeId())) {
                continue;
            }
            bakeCube(entry, weights, vertices, indices);
        }
        return vertices.isEmpty()
                ? null
                : SingleGroupVertexBuilder.loadVertexInformation(vertices, indices);
    }

    /**
     * Bakes attachment cubes into one mesh per node, weighted by the same resolver
     * as the body.
     */
    private static ModelPartAttachmentPlan bakeAttachments(
            ModelPartSourceRigAdapter.Capture capture,
            HumanoidSkinWeightResolver weights,
            java.util.Set<String> excludedGeometry)
            throws ReflectiveOperationException {
        // LinkedHashMap keeps nodes in the order their first cube appears in the capture, so
        // attachment entries come out in capture order.
        Map<String, List<ModelPartSourceRigAdapter.CubeEntry>> byNode = new LinkedHashMap<>();
        for (ModelPartSourceRigAdapter.CubeEntry entry : capture.cubes()) {
            if (entry.attachment() && !excludedGeometry.contains(entry.nodeId())) {
                byNode.computeIfAbsent(entry.nodeId(), ignored -> new ArrayList<>()).add(entry);
            }
        }
        List<ModelPartAttachmentPlan.Entry> attachments = new ArrayList<>();
        for (List<ModelPartSourceRigAdapter.CubeEntry> nodeEntries : byNode.values()) {
            if (nodeEntries.isEmpty()) {
                continue;
            }
            List<SingleGroupVertexBuilder> vertices = new ArrayList<>();
            Map<MeshPartDefinition, IntList> indices = new LinkedHashMap<>();
            for (ModelPartSourceRigAdapter.CubeEntry entry : nodeEntries) {
                bakeCube(entry, weights, vertices, indices);
            }
            // A node whose polygons were all skipped produces no entry at all.
            if (vertices.isEmpty()) {
                continue;
            }
            SkinnedMesh attachmentMesh =
                    SingleGroupVertexBuilder.loadVertexInformation(vertices, indices);
            // The entry is labelled with the path of the node's first cube.
            attachments.add(new ModelPartAttachmentPlan.Entry(nodeEntries.get(0).path(), attachmentMesh));
        }
        return new ModelPartAttachmentPlan(attachments);
    }

    /**
     * Appends four vertices and their triangle indices for each usable quad of the cube. Polygons
     * that are null, do not have four vertices, or lack a Vector3f normal are skipped. A bad
     * vertex drops its whole quad, so the vertex list always grows in whole quads.
     */
    private static void bakeCube(ModelPartSourceRigAdapter.CubeEntry entry,
                                 HumanoidSkinWeightResolver weights,
                                 List<SingleGroupVertexBuilder> vertices,
                                 Map<MeshPartDefinition, IntList> indices)
            throws ReflectiveOperationException {
        Object polygons = cubePolygonsField().get(entry.cube());
        if (polygons == null || !polygons.getClass().isArray()) {
            return;
        }
        for (int q = 0; q < Array.getLength(polygons); q++) {
            Object polygon = Array.get(polygons, q);
            if (polygon == null) {
                continue;
            }
            PolygonFields polygonFields = polygonFields(polygon.getClass());
            Object sourceVertices = polygonFields.vertices().get(polygon);
            Object normalValue = polygonFields.normal().get(polygon);
            if (sourceVertices == null || !sourceVertices.getClass().isArray()
                    || Array.getLength(sourceVertices) != 4
                    || !(normalValue instanceof org.joml.Vector3f sourceNormal)) {
                continue;
            }
            org.joml.Vector3f normal = new org.joml.Vector3f(sourceNormal);
            // Transforms the face normal by the cube entry's normal matrix so that it matches the
            // posed positions.
            normal.mul(entry.normal());
            // Renormalizes only when the length is not near zero, so a degenerate normal stays
            // zero instead of turning into NaN.
            if (normal.lengthSquared() > 1.0E-8f) {
                normal.normalize();
            }
            // Index of this quad's first vertex, taken before any append, so the triangle indices
            // point at the four vertices added below.
            int first = vertices.size();
            List<SingleGroupVertexBuilder> built = new ArrayList<>(4);
            for (int v = 0; v < 4; v++) {
                Object sourceVertex = Array.get(sourceVertices, v);
                if (sourceVertex == null) {
                    // Clearing makes the size check below fail, which discards the partial quad.
                    built.clear();
                    break;
                }
                VertexFields vertexFields = vertexFields(sourceVertex.getClass());
                Object positionValue = vertexFields.position().get(sourceVertex);
                if (!(positionValue instanceof org.joml.Vector3f sourcePosition)) {
                    built.clear();
                    break;
                }
                // Model coordinates are divided by 16 to get block units, e.g. a corner at (8, 24,
                // -4) becomes (0.5, 1.5, -0.25); w = 1 lets the translation in entry.pose() apply.
                org.joml.Vector4f position4 = new org.joml.Vector4f(
                        sourcePosition.x() / 16.0F,
                        sourcePosition.y() / 16.0F,
                        sourcePosition.z() / 16.0F,
                        1.0F);
                position4.mul(entry.pose());
                SkeletonVec3 position = new SkeletonVec3(
                        position4.x(), position4.y(), position4.z());
                // Weights are resolved per vertex from its node and posed position, so the
                // vertices of one cube can bind to different joints.
                HumanoidSkinWeightResolver.SkinWeights skin =
                        weights.weights(entry.nodeId(), position);
                built.add(new SingleGroupVertexBuilder()
                        .setPosition(new Vec3f(
                                position.x(), position.y(), position.z()))
                        .setNormal(new Vec3f(normal.x(), normal.y(), normal.z()))
                        .setTextureCoordinate(new Vec2f(
                                vertexFields.u().getFloat(sourceVertex),
                                vertexFields.v().getFloat(sourceVertex)))
                        .setEffectiveJointIDs(new Vec3f(
                                skin.firstJoint(), skin.secondJoint(), 0.0F))
                        .setEffectiveJointWeights(new Vec3f(
                                skin.firstWeight(), skin.secondWeight(), 0.0F))
                        .setEffectiveJointNumber(skin.count()));
            }
            if (built.size() == 4) {
                vertices.addAll(built);
                triangulateQuad(indices, first);
            }
        }
    }

    /**
     * Splits the quad into triangles (0,1,3) and (3,1,2) relative to first, writing each corner
     * index three times. With first = 8 the list gains 8,8,8, 9,9,9, 11,11,11, then 11,11,11,
     * 9,9,9, 10,10,10.
     */
    private static void triangulateQuad(Map<MeshPartDefinition, IntList> indices, int first) {
        IntList list = indices.computeIfAbsent(PART, ignored -> new IntArrayList());
        add3(list, first);
        add3(list, first + 1);
        add3(list, first + 3);
        add3(list, first + 3);
        add3(list, first + 1);
        add3(list, first + 2);
    }

    private static void add3(IntList list, int value) {
        list.add(value);
        list.add(value);
        list.add(value);
    }

    /**
     * Double-checked lazy lookup that takes the first array-typed declared field of ModelPart.Cube
     * as the polygon array. If none is found it throws NoSuchFieldException, which analyseAndBake
     * turns into an unsupported result.
     */
    private static Field cubePolygonsField() throws ReflectiveOperationException {
        if (cubePolygonsField != null) {
            return cubePolygonsField;
        }
        synchronized (ModelPartHumanoidMeshAdapter.class) {
            if (cubePolygonsField == null) {
                for (Field field : ModelPart.Cube.class.getDeclaredFields()) {
                    if (field.getType().isArray()) {
                        field.setAccessible(true);
                        cubePolygonsField = field;
                        break;
                    }
                }
                if (cubePolygonsField == null) {
                    throw new NoSuchFieldException("ModelPart.Cube polygon array");
                }
            }
            return cubePolygonsField;
        }
    }

    /**
     * Finds, per polygon class, an array field for the vertices and a Vector3f field for the
     * normal; when several fields qualify, the last one in declared order wins. The pair is cached
     * after setAccessible, so each class is scanned only once.
     */
    private static synchronized PolygonFields polygonFields(Class<?> type)
            throws ReflectiveOperationException {
        PolygonFields cached = POLYGON_FIELDS.get(type);
        if (cached != null) {
            return cached;
        }
        Field vertices = null;
        Field normal = null;
        for (Field field : type.getDeclaredFields()) {
            if (field.getType().isArray()) {
                vertices = field;
            } else if (org.joml.Vector3f.class.isAssignableFrom(field.getType())) {
                normal = field;
            }
        }
        if (vertices == null || normal == null) {
            throw new NoSuchFieldException("ModelPart polygon fields");
        }
        vertices.setAccessible(true);
        normal.setAccessible(true);
        PolygonFields result = new PolygonFields(vertices, normal);
        POLYGON_FIELDS.put(type, result);
        return result;
    }

    /**
     * Finds the position (the last Vector3f field) and the texture coordinates for each vertex
     * class. Float fields named u and v are preferred; otherwise the first two float fields in
     * declared order are used. Throws if there is no Vector3f field or fewer than two float
     * fields.
     */
    private static synchronized VertexFields vertexFields(Class<?> type)
            throws ReflectiveOperationException {
        VertexFields cached = VERTEX_FIELDS.get(type);
        if (cached != null) {
            return cached;
        }
        Field position = null;
        Field namedU = null;
        Field namedV = null;
        List<Field> floats = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (org.joml.Vector3f.class.isAssignableFrom(field.getType())) {
                position = field;
            } else if (field.getType() == float.class) {
                floats.add(field);
                if ("u".equals(field.getName())) {
                    namedU = field;
                } else if ("v".equals(field.getName())) {
                    namedV = field;
                }
            }
        }
        if (position == null || floats.size() < 2) {
            throw new NoSuchFieldException("ModelPart vertex fields");
        }
        Field u = namedU != null ? namedU : floats.get(0);
        Field v = namedV != null ? namedV : floats.get(1);
        position.setAccessible(true);
        u.setAccessible(true);
        v.setAccessible(true);
        VertexFields result = new VertexFields(position, u, v);
        VERTEX_FIELDS.put(type, result);
        return result;
    }

    public record Result(boolean supported, HumanoidSkeletonDescriptor descriptor,
                         SkinnedMesh mesh,
                         ModelPartAttachmentPlan attachments,
                         String reason) {
        static Result supported(HumanoidSkeletonDescriptor descriptor, SkinnedMesh mesh,
                                ModelPartAttachmentPlan attachments) {
            return new Result(true, descriptor, mesh, attachments, "ok");
        }

        /**
         * A failure carries an empty attachment plan rather than null, but its descriptor and mesh
         * are null and callers must check them.
         */
        static Result unsupported(String reason) {
            return new Result(false, null, null, new ModelPartAttachmentPlan(List.of()), reason);
        }
    }

    private record PolygonFields(Field vertices, Field normal) {
    }

    private record VertexFields(Field position, Field u, Field v) {
    }

    /**
     * Part definition with no render properties and an animation provider whose supplier returns
     * null.
     */
    private record RuntimeModelPart(String partName) implements MeshPartDefinition {
        @Override public Mesh.RenderProperties renderProperties() { return null; }
        @Override public java.util.function.Supplier<OpenMatrix4f> getModelPartAnimationProvider() {
            return () -> null;
        }
    }
}
