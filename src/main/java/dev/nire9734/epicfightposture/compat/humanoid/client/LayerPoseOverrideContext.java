/*
 * Makes render-layer models follow an Epic Fight armature's current pose by computing a
 * replacement local matrix for each model part and applying it to the PoseStack while a scope is
 * open. open builds a per-call Context, which reads each layer's fields for EntityModels. For each
 * model it fetches or builds a ModelPlan, caches it per model and descriptor, and turns it into a
 * map from part object to local matrix. The Context sits in a ThreadLocal so applyIfPresent can
 * find it during part rendering, and Scope.close puts back whatever context was active before. Any
 * failure during planning leaves a model or part without an override.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.retarget.HumanoidSkinWeightResolver;
import dev.nire9734.epicfightposture.compat.humanoid.retarget.SecondaryDeformationPolicy;
import dev.nire9734.epicfightposture.compat.humanoid.rig.ConservativeHumanoidSemanticAnalyzer;
import dev.nire9734.epicfightposture.compat.humanoid.rig.HumanoidSemanticAnalysis;
import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceNodeSnapshot;
import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceRigSnapshot;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.BodyBounds;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidJoint;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.JointOrigin;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Applies source-rig-local pose overrides to generic model parts shared by render layers.
 *
 * <p>Any failure while planning produces no override, leaving the source model's pose untouched.</p>
 */
public final class LayerPoseOverrideContext {
    /**
     * Determinant threshold for the normal correction; below it the 3x3 part is treated as
     * singular and normals are left alone.
     */
    private static final float MATRIX_EPSILON = 1.0e-8f;
    /**
     * Compared by name against a model's class chain, so no class from that library is loaded to
     * recognise its models.
     */
    private static final String LIONFISH_MODEL_CLASS =
            "com.github.L_Ender.lionfishapi.client.model.tools.AdvancedEntityModel";
    /**
     * Loaded by name in buildLionfishPlan only when a matching model is actually met.
     */
    private static final String LIONFISH_ADAPTER_CLASS =
            "dev.nire9734.epicfightposture.compat.humanoid.client.LionfishSourceRigAdapter";
    /**
     * Context for the current render on this thread; set by open and restored by Scope.close.
     */
    private static final ThreadLocal<Context> ACTIVE = new ThreadLocal<>();
    /**
     * Passed to BoundedLruCache as the per-model limit on plans for distinct descriptor keys.
     */
    private static final int MAX_PLANS_PER_MODEL = 64;
    /**
     * Weak keys let a model's plans go once the model itself is unreachable; compound
     * check-then-put steps also lock on this map.
     */
    private static final Map<Object, Map<DescriptorCacheKey, ModelPlan>> MODEL_PLANS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Later opens rebuild plans from scratch after this.
     */
    public static void clearCache() {
        synchronized (MODEL_PLANS) {
            MODEL_PLANS.clear();
        }
    }
    /**
     * Per-class cache of declared fields, each made accessible once where the platform allows it.
     */
    private static final ClassValue<Field[]> DECLARED_FIELDS = new ClassValue<>() {
        @Override
        protected Field[] computeValue(Class<?> type) {
            Field[] fields = type.getDeclaredFields();
            for (Field field : fields) {
                try {
                    field.trySetAccessible();
                } catch (Throwable ignored) {
                    // A field that remains inaccessible simply contributes no local override.
                }
            }
            return fields;
        }
    };

    /**
     * Always returns a Scope to be closed, for example in try-with-resources; a null descriptor or
     * any exception while building yields a Scope that installs nothing.
     */
    public static Scope open(
            LivingEntity entity,
            EntityModel<?> parentModel,
            Iterable<?> layers,
            Armature armature,
            HumanoidSkeletonDescriptor primaryDescriptor) {
        // Captured first so nested opens on one thread restore the outer context on close.
        Context previous = ACTIVE.get();
        Context current;
        try {
            current = primaryDescriptor == null
                    ? null
                    : new Context(entity, armature, primaryDescriptor);
            if (current != null) {
                current.registerModel(parentModel);
                if (layers != null) {
                    for (Object layer : layers) {
                        current.registerLayerModels(layer);
                    }
                }
            }
        } catch (Throwable ignored) {
            current = null;
        }
        // With no override nothing is installed, so an outer context, if any, stays active.
        if (current == null || current.localOverrides.isEmpty()) {
            return new Scope(previous, false);
        }
        ACTIVE.set(current);
        return new Scope(previous, true);
    }

    /**
     * Returns true only when an override was multiplied in; parts without one keep the caller's
     * normal transform.
     */
    public static boolean applyIfPresent(PoseStack poseStack, Object sourcePart) {
        Context context = ACTIVE.get();
        if (context == null || poseStack == null || sourcePart == null) {
            return false;
        }
        Matrix4f local = context.localOverride(sourcePart);
        if (local == null) {
            return false;
        }
        // A copy is passed so the stored override cannot be changed through the stack.
        poseStack.mulPose(new Matrix4f(local));
        // Normals need the inverse-transpose of the upper 3x3 to stay perpendicular under
        // non-uniform scale; a scale of (2, 1, 1) gives a normal factor of (0.5, 1, 1).
        Matrix3f normal = new Matrix3f(local);
        float determinant = normal.determinant();
        if (Float.isFinite(determinant) && Math.abs(determinant) > MATRIX_EPSILON) {
            normal.invert().transpose();
            poseStack.last().normal().mul(normal);
        }
        return true;
    }

    /**
     * Close is idempotent, and a Scope that installed nothing never touches the ThreadLocal.
     */
    public static final class Scope implements AutoCloseable {
        private final Context previous;
        private final boolean installed;
        private boolean closed;

        private Scope(Context previous, boolean installed) {
            this.previous = previous;
            this.installed = installed;
        }

        @Override
        public void close() {
            if (closed || !installed) {
                closed = true;
                return;
            }
            closed = true;
            // Removing the entry, rather than storing null, leaves nothing on the thread once the
            // outermost scope closes.
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }

    /**
     * State for one open call: overrides are keyed by part identity, and the attempted sets make
     * each model and part be examined at most once.
     */
    private static final class Context {
        private final LivingEntity entity;
        private final Armature armature;
        private final HumanoidSkeletonDescriptor primaryDescriptor;
        private final DescriptorCacheKey descriptorCacheKey;
        private final OpenMatrix4f[] poseMatrices;
        private final Matrix4f inverseExternalTransform;
        private final IdentityHashMap<Object, Matrix4f> localOverrides = new IdentityHashMap<>();
        private final Set<Object> attemptedModels = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Set<Object> attemptedParts = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Skin matrices memoised by resolved joint id, since many parts share a joint.
         */
        private final Map<Integer, Matrix4f> skinMatrices = new HashMap<>();

        private Context(
                LivingEntity entity,
                Armature armature,
                HumanoidSkeletonDescriptor primaryDescriptor) {
            this.entity = entity;
            this.armature = armature;
            this.primaryDescriptor = primaryDescriptor;
            // The fingerprint separates descriptors that share a skeleton key but differ in bind
            // positions, so each gets its own plan.
            this.descriptorCacheKey = new DescriptorCacheKey(
                    primaryDescriptor.key(),
                    descriptorFingerprint(primaryDescriptor));
            // A missing or out-of-range root pose throws here; open catches it and installs
            // nothing.
            this.poseMatrices = armature.getPoseMatrices();
            int rootId = armature.rootJoint.getId();
            if (rootId < 0
                    || rootId >= poseMatrices.length
                    || poseMatrices[rootId] == null) {
                throw new IllegalArgumentException("Armature exposes no usable Root pose matrix");
            }
            // The root pose with X and Y negated, matching the flip in canonicalModelMatrix; its
            // inverse maps armature-space targets back into source-model space.
            Matrix4f external = OpenMatrix4f.exportToMojangMatrix(poseMatrices[rootId]);
            external.scale(-1.0f, -1.0f, 1.0f);
            this.inverseExternalTransform = new Matrix4f(external).invert();
        }

        /**
         * Walks the layer's class chain, excluding Object, and registers every instance field that
         * holds an EntityModel; static fields are skipped.
         */
        private void registerLayerModels(Object layer) {
            if (layer == null) {
                return;
            }
            for (Class<?> type = layer.getClass(); type != null && type != Object.class;
                    type = type.getSuperclass()) {
                for (Field field : DECLARED_FIELDS.get(type)) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    try {
                        // setAccessible can throw here; that is caught below and only this field
                        // is skipped.
                        if (!field.canAccess(layer)) {
                            field.setAccessible(true);
                        }
                        Object value = field.get(layer);
                        if (value instanceof EntityModel<?> model) {
                            registerModel(model);
                        }
                    } catch (Throwable ignored) {
                        // An unreadable layer field contributes no model override.
                    }
                }
            }
        }

        /**
         * A model counts as attempted even if planning throws, so a failing model is not retried
         * within the same context.
         */
        private void registerModel(Object model) {
            if (model == null || !attemptedModels.add(model)) {
                return;
            }
            try {
                installPlan(modelPlan(model));
            } catch (Throwable ignored) {
                // Keep the source model's pose untouched.
            }
        }

        /**
         * Checks the cache under the lock, builds outside it so other threads are not blocked
         * during analysis, then stores the result; if another thread stored a plan first, that one
         * is returned so all callers share it.
         */
        private ModelPlan modelPlan(Object model) throws Exception {
            synchronized (MODEL_PLANS) {
                Map<DescriptorCacheKey, ModelPlan> byDescriptor = MODEL_PLANS.get(model);
                if (byDescriptor != null) {
                    ModelPlan cached = byDescriptor.get(descriptorCacheKey);
                    if (cached != null) {
                        return cached;
                    }
                }
            }
            ModelPlan built = buildModelPlan(model, keyFor(model));
            synchronized (MODEL_PLANS) {
                Map<DescriptorCacheKey, ModelPlan> byDescriptor = MODEL_PLANS.computeIfAbsent(
                        model,
                        ignored -> new BoundedLruCache<>(MAX_PLANS_PER_MODEL));
                ModelPlan raced = byDescriptor.get(descriptorCacheKey);
                if (raced != null) {
                    return raced;
                }
                byDescriptor.put(descriptorCacheKey, built);
                return built;
            }
        }

        /**
         * HierarchicalModels are captured directly and Lionfish-based models through the
         * reflective adapter; any other model gets EMPTY, which is cached like a real plan.
         */
        private ModelPlan buildModelPlan(Object model, SkeletonKey key) throws Exception {
            if (model instanceof HierarchicalModel<?> hierarchicalModel) {
                ModelPartSourceRigAdapter.Capture capture =
                        ModelPartSourceRigAdapter.capture(hierarchicalModel, key);
                HumanoidSemanticAnalysis analysis = ConservativeHumanoidSemanticAnalyzer.INSTANCE
                        .analyze(capture.snapshot());
                return buildPlan(capture.snapshot(), analysis, capture.sourceNodes(), primaryDescriptor);
            }
            if (isLionfishModel(model)) {
                return buildLionfishPlan(model, key);
            }
            return ModelPlan.EMPTY;
        }

        @SuppressWarnings("unchecked")
        private ModelPlan buildLionfishPlan(Object model, SkeletonKey key) throws Exception {
            // A missing adapter class throws ClassNotFoundException, which registerModel swallows.
            Class<?> adapterType = Class.forName(
                    LIONFISH_ADAPTER_CLASS,
                    true,
                    LayerPoseOverrideContext.class.getClassLoader());
            // The first declared two-argument method named capture is used and invoked statically
            // with the model and key.
            Method captureMethod = null;
            for (Method method : adapterType.getDeclaredMethods()) {
                if (method.getName().equals("capture") && method.getParameterCount() == 2) {
                    captureMethod = method;
                    break;
                }
            }
            if (captureMethod == null) {
                return ModelPlan.EMPTY;
            }
            if (!captureMethod.canAccess(null)) {
                captureMethod.setAccessible(true);
            }
            Object capture = captureMethod.invoke(null, model, key);
            // The capture result is read only through public snapshot and sourceNodes accessors,
            // so its type is never named here.
            Method snapshotAccessor = capture.getClass().getMethod("snapshot");
            Method sourceNodesAccessor = capture.getClass().getMethod("sourceNodes");
            SourceRigSnapshot snapshot = (SourceRigSnapshot) snapshotAccessor.invoke(capture);
            Map<String, ?> sourceNodes = (Map<String, ?>) sourceNodesAccessor.invoke(capture);
            HumanoidSemanticAnalysis analysis = ConservativeHumanoidSemanticAnalyzer.INSTANCE
                    .analyze(snapshot);
            return buildPlan(snapshot, analysis, sourceNodes, primaryDescriptor);
        }

        /**
         * Each target absolute is the joint's skin matrix times the part's bind absolute, mapped
         * into source space by the inverse external transform; each local is that absolute
         * relative to the parent's desired absolute, because parts render under their parents.
         */
        private void installPlan(ModelPlan plan) {
            if (plan == null || plan.parts().isEmpty()) {
                return;
            }
            Map<String, Matrix4f> desiredAbsolute = new HashMap<>();
            for (PlannedPart planned : plan.parts()) {
                Matrix4f targetAbsolute = new Matrix4f(skinMatrix(planned.jointId()))
                        .mul(planned.bindAbsolute());
                Matrix4f sourceAbsolute = new Matrix4f(inverseExternalTransform)
                        .mul(targetAbsolute);
                // Recorded before the weak reference is checked, so children of a collected part
                // still get correct relative locals.
                desiredAbsolute.put(planned.nodeId(), sourceAbsolute);
                Object sourcePart = planned.sourcePart().get();
                if (sourcePart == null) {
                    continue;
                }
                Matrix4f local = new Matrix4f(sourceAbsolute);
                // Plan parts are in depth order, so a parent's absolute is already present; with
                // parent (0, 1, 0) and child (0, 1.5, 0) translations, the local is (0, 0.5, 0).
                if (planned.parentId() != null) {
                    Matrix4f parentAbsolute = desiredAbsolute.get(planned.parentId());
                    if (parentAbsolute != null) {
                        local = new Matrix4f(parentAbsolute).invert().mul(sourceAbsolute);
                    }
                }
                localOverrides.put(sourcePart, local);
            }
        }

        /**
         * Parts whose model was not found in any layer field are resolved lazily: the first lookup
         * calls the part's getModel and registers that model if it is Lionfish-based, then reads
         * the map again.
         */
        private Matrix4f localOverride(Object sourcePart) {
            Matrix4f local = localOverrides.get(sourcePart);
            if (local != null || !attemptedParts.add(sourcePart)) {
                return local;
            }
            try {
                Method getModel = sourcePart.getClass().getMethod("getModel");
                Object model = getModel.invoke(sourcePart);
                if (model != null && isLionfishModel(model)) {
                    registerModel(model);
                }
            } catch (Throwable ignored) {
                // A part without a reachable model keeps its original local pose.
            }
            return localOverrides.get(sourcePart);
        }

        /**
         * An unusable joint id (negative, beyond the pose array, null pose or unknown joint) falls
         * back to the root joint.
         */
        private Matrix4f skinMatrix(int requestedJointId) {
            int jointId = requestedJointId;
            if (jointId < 0
                    || jointId >= poseMatrices.length
                    || poseMatrices[jointId] == null
                    || armature.searchJointById(jointId) == null) {
                jointId = armature.rootJoint.getId();
            }
            // The joint's pose matrix multiplied on the right by its toOrigin, cached under the
            // resolved id.
            return skinMatrices.computeIfAbsent(jointId, id -> {
                Joint joint = armature.searchJointById(id);
                OpenMatrix4f skin = new OpenMatrix4f(poseMatrices[id]);
                if (joint != null) {
                    skin.mulBack(joint.getToOrigin());
                }
                return OpenMatrix4f.exportToMojangMatrix(skin);
            });
        }

        /**
         * Key built from the entity type id and the model class name plus "#render_layer", so each
         * layer model class gets its own skeleton key per entity type.
         */
        private SkeletonKey keyFor(Object model) {
            ResourceLocation entityId = EntityType.getKey(entity.getType());
            return new SkeletonKey(entityId.toString(), model.getClass().getName() + "#render_layer");
        }
    }

    /**
     * Resolves skin weights against the primary descriptor and picks one joint per node that has
     * both a part and a bind matrix, so each part moves rigidly with a single joint.
     */
    private static ModelPlan buildPlan(
            SourceRigSnapshot snapshot,
            HumanoidSemanticAnalysis analysis,
            Map<String, ?> sourceNodes,
            HumanoidSkeletonDescriptor primaryDescriptor) {
        HumanoidSkinWeightResolver weights = new HumanoidSkinWeightResolver(
                snapshot,
                analysis,
                primaryDescriptor);
        Map<String, Matrix4f> bindAbsolute = buildFullBindMatrices(snapshot, sourceNodes);
        List<PlannedPart> planned = new ArrayList<>();
        for (SourceNodeSnapshot node : orderedNodes(snapshot)) {
            Object sourcePart = sourceNodes.get(node.id());
            Matrix4f bind = bindAbsolute.get(node.id());
            if (sourcePart == null || bind == null) {
                continue;
            }
            // A node is a direct semantic source when any analysis candidate of SOURCE origin
            // names exactly this node.
            boolean directSemanticSource = analysis.candidates().values().stream()
                    .anyMatch(candidate -> candidate.origin() == JointOrigin.SOURCE
                            && candidate.sourceNodeId().filter(node.id()::equals).isPresent());
            int jointId = rigidJointForNode(node, directSemanticSource, weights);
            planned.add(new PlannedPart(
                    new WeakReference<>(sourcePart),
                    node.id(),
                    node.parentId().orElse(null),
                    new Matrix4f(bind),
                    jointId));
        }
        // EMPTY when no node qualified, so installPlan returns at once.
        return planned.isEmpty() ? ModelPlan.EMPTY : new ModelPlan(List.copyOf(planned));
    }

    /**
     * Selects one joint for a render-layer source node. Only nodes that are not direct semantic
     * sources and have measured geometry may be classified by {@link SecondaryDeformationPolicy};
     * all others use the dominant joint at their anchor position.
     */
    private static int rigidJointForNode(
            SourceNodeSnapshot node,
            boolean directSemanticSource,
            HumanoidSkinWeightResolver weights) {
        // Nine samples from the bounds, each weighted by the resolver for this node.
        if (!directSemanticSource && node.geometryBounds().isPresent()) {
            List<HumanoidSkinWeightResolver.SkinWeights> samples = new ArrayList<>();
            for (SkeletonVec3 sample : boundsSamples(node.geometryBounds().orElseThrow())) {
                samples.add(weights.weights(node.id(), sample));
            }
            Optional<SecondaryDeformationPolicy.Decision> decision =
                    SecondaryDeformationPolicy.classify(samples);
            // An absent or non-rigid decision falls through to the anchor path, so every node
            // still gets a joint.
            if (decision.isPresent() && decision.get().rigid()) {
                return decision.get().rigidJointId();
            }
        }
        SkeletonVec3 anchorPosition = rigidAnchorPosition(node, directSemanticSource);
        return SecondaryDeformationPolicy.dominantJoint(weights.weights(node.id(), anchorPosition));
    }

    /**
     * Direct semantic sources anchor at their bind position; other nodes use their geometry bounds
     * center when available.
     */
    static SkeletonVec3 rigidAnchorPosition(SourceNodeSnapshot node, boolean directSemanticSource) {
        if (directSemanticSource) {
            return node.bindModelTransform().position();
        }
        return node.geometryBounds()
                .map(bounds -> bounds.center())
                .orElse(node.bindModelTransform().position());
    }

    /**
     * Order is x outer, y, then z inner: (min, min, min), (min, min, max), and so on up to (max,
     * max, max), then the center.
     */
    private static List<SkeletonVec3> boundsSamples(BodyBounds bounds) {
        // The eight corners of the bounds plus its center.
        List<SkeletonVec3> samples = new ArrayList<>(9);
        float[] xs = new float[] { bounds.min().x(), bounds.max().x() };
        float[] ys = new float[] { bounds.min().y(), bounds.max().y() };
        float[] zs = new float[] { bounds.min().z(), bounds.max().z() };
        for (float x : xs) {
            for (float y : ys) {
                for (float z : zs) {
                    samples.add(new SkeletonVec3(x, y, z));
                }
            }
        }
        samples.add(bounds.center());
        return samples;
    }

    /**
     * Bind absolutes in canonical model space, computed in depth order so a parent is normally
     * ready before its child.
     */
    private static Map<String, Matrix4f> buildFullBindMatrices(
            SourceRigSnapshot snapshot,
            Map<String, ?> sourceNodes) {
        Map<String, Matrix4f> result = new HashMap<>();
        for (SourceNodeSnapshot node : orderedNodes(snapshot)) {
            Object sourcePart = sourceNodes.get(node.id());
            if (sourcePart == null) {
                continue;
            }
            // If the parent has no entry, because it had no part or no readable local, the empty
            // lookup falls back to the canonical matrix and this node is treated as a root; the
            // copy keeps mul from changing the parent's stored matrix.
            Matrix4f parent = node.parentId()
                    .map(result::get)
                    .map(Matrix4f::new)
                    .orElseGet(LayerPoseOverrideContext::canonicalModelMatrix);
            Matrix4f local = sourceBindLocalMatrix(sourcePart);
            if (local == null) {
                continue;
            }
            result.put(node.id(), parent.mul(local));
        }
        return result;
    }

    /**
     * Sorted by the snapshot's depth, lowest first; List.sort is stable, so nodes of equal depth
     * keep the map's iteration order.
     */
    private static List<SourceNodeSnapshot> orderedNodes(SourceRigSnapshot snapshot) {
        List<SourceNodeSnapshot> ordered = new ArrayList<>(snapshot.nodes().values());
        ordered.sort(Comparator
                .comparingInt((SourceNodeSnapshot node) -> snapshot.depth(node.id())));
        return ordered;
    }

    /**
     * Vanilla parts use their initial pose with positions converted from pixels to blocks, so
     * pose.y = 24 becomes 1.5, rotated in ZYX order and scaled by the part's current scale fields.
     */
    private static Matrix4f sourceBindLocalMatrix(Object sourcePart) {
        if (sourcePart instanceof ModelPart part) {
            PartPose pose = part.getInitialPose();
            return new Matrix4f()
                    .translation(pose.x / 16.0f, pose.y / 16.0f, pose.z / 16.0f)
                    .rotate(new Quaternionf().rotationZYX(pose.zRot, pose.yRot, pose.xRot))
                    .scale(part.xScale, part.yScale, part.zScale);
        }
        try {
            float defaultScaleX = readFloat(sourcePart, "defaultscaleX");
            float defaultScaleY = readFloat(sourcePart, "defaultscaleY");
            float defaultScaleZ = readFloat(sourcePart, "defaultscaleZ");
            // If any default scale is non-zero the default position, rotation and scale fields are
            // used; otherwise the current rotation point, angles and scale fields.
            boolean stored = defaultScaleX != 0.0f || defaultScaleY != 0.0f || defaultScaleZ != 0.0f;
            float x = readFloat(sourcePart, stored ? "defaultPositionX" : "rotationPointX");
            float y = readFloat(sourcePart, stored ? "defaultPositionY" : "rotationPointY");
            float z = readFloat(sourcePart, stored ? "defaultPositionZ" : "rotationPointZ");
            float rx = readFloat(sourcePart, stored ? "defaultRotationX" : "rotateAngleX");
            float ry = readFloat(sourcePart, stored ? "defaultRotationY" : "rotateAngleY");
            float rz = readFloat(sourcePart, stored ? "defaultRotationZ" : "rotateAngleZ");
            float sx = stored ? defaultScaleX : readFloat(sourcePart, "xScale");
            float sy = stored ? defaultScaleY : readFloat(sourcePart, "yScale");
            float sz = stored ? defaultScaleZ : readFloat(sourcePart, "zScale");
            return new Matrix4f()
                    .translation(x / 16.0f, y / 16.0f, z / 16.0f)
                    .rotate(new Quaternionf().rotationZYX(rz, ry, rx))
                    .scale(sx, sy, sz);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the first field with this exact name found walking up from the runtime class;
     * NoSuchFieldException when no class declares it.
     */
    private static float readFloat(Object instance, String name) throws ReflectiveOperationException {
        Class<?> type = instance.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                if (!field.canAccess(instance)) {
                    field.setAccessible(true);
                }
                return field.getFloat(instance);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Translation is applied to the point before the flip, so a point at y = 0 ends at y = 1.5 and
     * a point at y = 1.5 (24 pixels) ends at y = 0.
     */
    private static Matrix4f canonicalModelMatrix() {
        return new Matrix4f()
                .scale(-1.0f, -1.0f, 1.0f)
                .translate(0.0f, -1.5f, 0.0f);
    }

    /**
     * Matches the class or any superclass by name; null gives false.
     */
    private static boolean isLionfishModel(Object model) {
        for (Class<?> type = model == null ? null : model.getClass(); type != null; type = type.getSuperclass()) {
            if (LIONFISH_MODEL_CLASS.equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The weak reference keeps a cached plan from holding parts alive; parentId is null for root
     * nodes.
     */
    private record PlannedPart(
            WeakReference<Object> sourcePart,
            String nodeId,
            String parentId,
            Matrix4f bindAbsolute,
            int jointId) {}

    private record DescriptorCacheKey(SkeletonKey key, int fingerprint) {}

    /**
     * Shared plan for models with nothing to override.
     */
    private record ModelPlan(List<PlannedPart> parts) {
        private static final ModelPlan EMPTY = new ModelPlan(List.of());
    }

    /**
     * Hashes every HumanoidJoint's bind position in enum order; a joint the descriptor rejects
     * still adds a multiply step, so which joints are missing affects the result.
     */
    private static int descriptorFingerprint(HumanoidSkeletonDescriptor descriptor) {
        int hash = 1;
        for (HumanoidJoint joint : HumanoidJoint.values()) {
            try {
                SkeletonVec3 p = descriptor.bindModelPosition(joint);
                hash = 31 * hash + Float.floatToIntBits(p.x());
                hash = 31 * hash + Float.floatToIntBits(p.y());
                hash = 31 * hash + Float.floatToIntBits(p.z());
            } catch (IllegalArgumentException ignored) {
                hash = 31 * hash;
            }
        }
        return hash;
    }

    /**
     * Only static members are used.
     */
    private LayerPoseOverrideContext() {}
}
