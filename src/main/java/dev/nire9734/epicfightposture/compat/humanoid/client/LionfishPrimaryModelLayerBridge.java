/*
 * Lets a skinned mesh be drawn in place of one specific model object while that model renders on
 * the current thread. open stores a per-thread frame: the model, the mesh, the armature's pose
 * matrices, the inverse of the root joint's transform, and a reflective snapshot of the model's
 * part visibility flags. renderIfPresent draws the mesh only when three things hold: the exact
 * same model instance is rendered, its part visibility still matches the snapshot, and the vertex
 * consumer resolves to a buffer target. Otherwise it returns false and leaves normal rendering to
 * the caller. The returned Scope restores whatever frame was active before, so opens can nest when
 * each scope is closed in reverse order.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public final class LionfishPrimaryModelLayerBridge {

    /**
     * Determinants at or below this magnitude, or non-finite ones, count as singular, so the
     * normal matrix is left as it is instead of being inverted.
     */
    private static final float MATRIX_EPSILON = 1.0E-8F;

    /**
     * Per-thread current frame; while it is null, renderIfPresent always returns false.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    /**
     * Always returns a scope, even when nothing is installed; an uninstalled scope leaves the
     * current frame untouched, so callers can wrap every call in try-with-resources.
     */
    static Scope open(final Object primaryModel, final SkinnedMesh primaryMesh, final Armature armature) {
        final Frame previous = ACTIVE.get();
        if (primaryModel == null || primaryMesh == null || armature == null) {
            return new Scope(previous, false);
        }

        // The root joint's pose must exist because its transform is cancelled out at draw time; a
        // missing array, an out-of-range id or a null entry all decline.
        final OpenMatrix4f[] poses = armature.getPoseMatrices();
        final int rootId = armature.rootJoint.getId();
        if (poses == null || rootId < 0 || rootId >= poses.length || poses[rootId] == null) {
            return new Scope(previous, false);
        }

        // A null snapshot means visibility could not be read reflectively, and the frame is not
        // installed at all.
        final VisibilitySnapshot visibility = captureVisibility(primaryModel);
        if (visibility == null) {
            return new Scope(previous, false);
        }

        // The root pose becomes a JOML matrix with its X and Y axes negated (scale -1, -1, 1). Its
        // inverse is multiplied onto the pose stack before the mesh draws with the full pose
        // matrices.
        final Matrix4f external = OpenMatrix4f.exportToMojangMatrix(poses[rootId]);
        external.scale(-1.0F, -1.0F, 1.0F);
        final Matrix4f inverseExternal = new Matrix4f(external).invert();

        // previous was read before this set, so the Scope can put it back.
        ACTIVE.set(new Frame(primaryModel, primaryMesh, armature, poses, inverseExternal, visibility));
        return new Scope(previous, true);
    }

    public static boolean renderIfPresent(final Object renderedModel, final PoseStack poseStack,
                                          final VertexConsumer vertexConsumer, final int packedLight,
                                          final int packedOverlay, final float red, final float green,
                                          final float blue, final float alpha) {
        // false tells the caller to render the model normally; true means the mesh was drawn in
        // its place.
        final Frame frame = ACTIVE.get();
        if (frame == null || poseStack == null || vertexConsumer == null) {
            return false;
        }
        // Identity comparison, so only the exact instance passed to open is replaced, even if
        // another model is equal to it.
        if (renderedModel != frame.primaryModel) {
            return false;
        }
        // Part visibility must still match the state captured when the frame was opened.
        if (!visibilityMatches(frame.visibility)) {
            return false;
        }

        final LionfishLayerRenderTargetCapture.Target target =
                LionfishLayerRenderTargetCapture.resolve(vertexConsumer);
        if (target == null) {
            // Prefer vanilla rendering over a partially applied replacement mesh.
            return false;
        }

        // Push and pop sit in try/finally so the inverse root transform cannot leak into later
        // draws, even when draw throws.
        poseStack.pushPose();
        try {
            mulPoseAndNormal(poseStack, frame.inverseExternalTransform);
            frame.primaryMesh.draw(poseStack, target.bufferSource(), target.renderType(),
                    packedLight, red, green, blue, alpha, packedOverlay, frame.armature,
                    frame.poseMatrices);
        } finally {
            poseStack.popPose();
        }
        return true;
    }

    /**
     * Multiplies the pose by a copy of transform, then multiplies the normal matrix by the
     * inverse-transpose of transform's upper-left 3x3. For example, a uniform scale of 2 has
     * determinant 8, and its inverse-transpose scales normals by 0.5. A singular 3x3 skips the
     * normal update.
     */
    private static void mulPoseAndNormal(final PoseStack poseStack,
                                         final Matrix4f transform) {
        poseStack.mulPose(new Matrix4f(transform));
        final Matrix3f normalTransform = new Matrix3f(transform);
        final float determinant = normalTransform.determinant();
        if (Float.isFinite(determinant) && Math.abs(determinant) > MATRIX_EPSILON) {
            normalTransform.invert().transpose();
            poseStack.last().normal().mul(normalTransform);
        }
    }

    /**
     * Uses getAllParts when the runtime class or a superclass declares a zero-argument method by
     * that name, and otherwise walks the hierarchy from parts(). Returns null when neither path
     * yields a readable part.
     */
    static VisibilitySnapshot captureVisibility(final Object model) {
        // Prefer the flat getAllParts() list; otherwise walk the parts() hierarchy.
        final Method getAllParts = findMethod(model.getClass(), "getAllParts");
        if (getAllParts != null) {
            return captureFlatVisibility(model, getAllParts);
        }
        return captureReflectiveVisibility(model);
    }

    /**
     * Null entries are skipped, but a single unreadable part discards the whole snapshot. An empty
     * list also yields null, so open declines. setAccessible is only attempted when canAccess
     * reports the method is not callable on this instance.
     */
    private static VisibilitySnapshot captureFlatVisibility(final Object model, final Method getAllParts) {
        try {
            if (!getAllParts.canAccess(model)) {
                getAllParts.setAccessible(true);
            }
            final Object value = getAllParts.invoke(model);
            if (!(value instanceof Iterable<?> iterable)) {
                return null;
            }

            // Keyed by reference, so two distinct parts that compare equal still get separate
            // entries, and visibilityMatches later reads exactly these objects.
            final IdentityHashMap<Object, PartVisibility> parts = new IdentityHashMap<>();
            for (Object part : iterable) {
                if (part == null) {
                    continue;
                }
                final PartVisibility state = readPartVisibility(part);
                if (state == null) {
                    return null;
                }
                parts.put(part, state);
            }
            return parts.isEmpty() ? null : new VisibilitySnapshot(parts);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Starts from each top-level part and recurses through childModels. A
     * ReflectiveOperationException thrown for an unreadable part is caught here and turns the
     * whole snapshot into null.
     */
    private static VisibilitySnapshot captureReflectiveVisibility(final Object model) {
        try {
            final Method parts = findMethod(model.getClass(), "parts");
            if (parts == null) {
                return null;
            }
            if (!parts.canAccess(model)) {
                parts.setAccessible(true);
            }
            final Object value = parts.invoke(model);
            if (!(value instanceof Iterable<?> topLevel)) {
                return null;
            }

            final IdentityHashMap<Object, PartVisibility> parsed = new IdentityHashMap<>();
            for (Object top : topLevel) {
                capturePartVisibility(top, parsed);
            }
            return parsed.isEmpty() ? null : new VisibilitySnapshot(parsed);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Re-reads every snapshotted part and compares both flags. A null snapshot, an unreadable part
     * or any changed flag returns false; only parts recorded at open are checked.
     */
    static boolean visibilityMatches(final VisibilitySnapshot expected) {
        if (expected == null) {
            return false;
        }
        for (Map.Entry<Object, PartVisibility> entry : expected.parts.entrySet()) {
            final PartVisibility actual = readPartVisibility(entry.getKey());
            if (actual == null || !actual.equals(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Depth-first. The containsKey check stops a part reachable from two parents from being
     * recorded twice, and ends recursion on cycles. It throws instead of returning null so the
     * caller's catch discards the entire walk.
     */
    private static void capturePartVisibility(final Object part,
                                              final IdentityHashMap<Object, PartVisibility> output)
            throws ReflectiveOperationException {
        if (part == null || output.containsKey(part)) {
            return;
        }

        final PartVisibility state = readPartVisibility(part);
        if (state == null) {
            throw new ReflectiveOperationException(
                    "Could not read Lionfish part visibility for " + part.getClass().getName());
        }
        output.put(part, state);

        // A part whose class hierarchy has no childModels field is treated as a leaf.
        final Field childModels = findField(part.getClass(), "childModels");
        if (childModels == null) {
            return;
        }
        if (!childModels.canAccess(part)) {
            childModels.setAccessible(true);
        }
        final Object children = childModels.get(part);
        // A null or non-Iterable childModels value is skipped silently.
        if (children instanceof Iterable<?> iterable) {
            for (Object child : iterable) {
                capturePartVisibility(child, output);
            }
        }
    }

    /**
     * The showModel field is required. isHidden is optional and defaults to false when it is
     * absent or returns something other than a Boolean. Any reflective failure yields null, which
     * callers treat as unreadable.
     */
    private static PartVisibility readPartVisibility(final Object part) {
        if (part == null) {
            return null;
        }
        try {
            final Field showModel = findField(part.getClass(), "showModel");
            if (showModel == null) {
                return null;
            }
            if (!showModel.canAccess(part)) {
                showModel.setAccessible(true);
            }
            final boolean shown = showModel.getBoolean(part);

            final Method isHidden = findMethod(part.getClass(), "isHidden");
            boolean hidden = false;
            if (isHidden != null) {
                if (!isHidden.canAccess(part)) {
                    isHidden.setAccessible(true);
                }
                final Object hiddenValue = isHidden.invoke(part);
                if (hiddenValue instanceof Boolean value) {
                    hidden = value;
                }
            }
            return new PartVisibility(shown, hidden);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Searches declared fields from the runtime class up through its superclasses, so private
     * fields of ancestors are found. The nearest declaration wins, so a subclass field shadows an
     * ancestor field of the same name.
     */
    private static Field findField(final Class<?> type, final String name) {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                return cursor.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Returns the first zero-parameter method with this name, walking up the superclass chain.
     * Interfaces are never visited, so an interface default method is not found.
     */
    private static Method findMethod(final Class<?> type, final String name) {
        Class<?> cursor = type;
        while (cursor != null) {
            for (Method method : cursor.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) {
                    return method;
                }
            }
            cursor = cursor.getSuperclass();
        }
        return null;
    }

    /**
     * Copies the map on construction, so later changes to the map it was built from do not alter
     * the snapshot.
     */
    static final class VisibilitySnapshot {
        private final IdentityHashMap<Object, PartVisibility> parts;

        private VisibilitySnapshot(final IdentityHashMap<Object, PartVisibility> parts) {
            this.parts = new IdentityHashMap<>(parts);
        }
    }

    /**
     * Record equality compares both flags, which visibilityMatches relies on.
     */
    private record PartVisibility(boolean showModel, boolean hidden) {
    }

    /**
     * Closing more than once is harmless. Only an installed scope touches ACTIVE: it restores the
     * frame seen at open, or removes this thread's entry when there was none.
     */
    static final class Scope implements AutoCloseable {
        private final Frame previous;
        private final boolean installed;
        private boolean closed;

        private Scope(final Frame previous, final boolean installed) {
            this.previous = previous;
            this.installed = installed;
        }

        @Override
        public void close() {
            if (closed || !installed) {
                // A closed or no-op scope must not wipe an enclosing primary frame.
                closed = true;
                return;
            }
            closed = true;
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }

    /**
     * poseMatrices is the array getPoseMatrices returned at open; draw uses that array rather than
     * asking the armature again.
     */
    private record Frame(Object primaryModel,
                         SkinnedMesh primaryMesh,
                         Armature armature,
                         OpenMatrix4f[] poseMatrices,
                         Matrix4f inverseExternalTransform,
                         VisibilitySnapshot visibility) {
    }

    private LionfishPrimaryModelLayerBridge() {
    }
}
