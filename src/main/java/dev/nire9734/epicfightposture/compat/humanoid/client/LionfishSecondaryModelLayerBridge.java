/*
 * Replaces models other than the primary one, drawn while a frame is open, with meshes baked from
 * each such model and skinned to the primary armature's pose. open records a per-thread frame: the
 * primary model, its skeleton descriptor, a hash of the descriptor's joint bind positions, the
 * armature poses and the inverse root transform. renderIfPresent ignores the primary model itself
 * and anything that is not an AdvancedEntityModel. It then looks up or bakes a mesh keyed by
 * descriptor key, fingerprint and the model's current part visibility. Usable bakes are stored per
 * model instance in a weakly keyed map of bounded caches; failed bakes are rebaked on later calls.
 * Scope restores the prior frame on close.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.github.L_Ender.lionfishapi.client.model.tools.AdvancedEntityModel;
import com.github.L_Ender.lionfishapi.client.model.tools.AdvancedModelBox;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidJoint;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public final class LionfishSecondaryModelLayerBridge {

    private static final float MATRIX_EPSILON = 1.0E-8F;
    /**
     * Limit passed to each model's BoundedLruCache; each distinct CacheKey occupies one entry.
     */
    private static final int MAX_SECONDARY_VARIANTS_PER_MODEL = 64;

    /**
     * Separate from the primary bridge's per-thread frame.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();
    /**
     * Weak keys let a model's baked meshes be dropped once the model instance is otherwise
     * unreachable. The synchronized wrapper does not make compound steps atomic, which is why
     * lookups and inserts below lock CACHE explicitly.
     */
    private static final Map<AdvancedEntityModel<?>, Map<CacheKey, CachedSecondary>> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Drops every baked variant for every model, so each one is baked again on its next render.
     */
    public static void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /**
     * Same contract as the primary bridge: it always returns a scope, and an uninstalled one
     * leaves the current frame alone. The descriptor fingerprint is computed once here rather than
     * on every render.
     */
    static Scope open(final Object primaryModel, final HumanoidSkeletonDescriptor primaryDescriptor,
                      final Armature armature) {
        final Frame previous = ACTIVE.get();
        if (primaryModel == null || primaryDescriptor == null || armature == null) {
            return new Scope(previous, false);
        }

        final OpenMatrix4f[] poses = armature.getPoseMatrices();
        final int rootId = armature.rootJoint.getId();
        if (poses == null || rootId < 0 || rootId >= poses.length || poses[rootId] == null) {
            return new Scope(previous, false);
        }

        final Matrix4f external = OpenMatrix4f.exportToMojangMatrix(poses[rootId]);
        external.scale(-1.0F, -1.0F, 1.0F);
        final Matrix4f inverseExternal = new Matrix4f(external).invert();

        ACTIVE.set(new Frame(primaryModel, primaryDescriptor, descriptorFingerprint(primaryDescriptor),
                armature, poses, inverseExternal));
        return new Scope(previous, true);
    }

    public static boolean renderIfPresent(final Object renderedModel, final PoseStack poseStack,
                                          final VertexConsumer vertexConsumer, final int packedLight,
                                          final int packedOverlay, final float red, final float green,
                                          final float blue, final float alpha) {
        final Frame frame = ACTIVE.get();
        if (frame == null || poseStack == null || vertexConsumer == null) {
            return false;
        }
        // The primary model itself is never replaced by this bridge.
        if (renderedModel == frame.primaryModel) {
            return false;
        }
        if (!(renderedModel instanceof AdvancedEntityModel<?> secondaryModel)) {
            return false;
        }

        final LionfishLayerRenderTargetCapture.Target target =
                LionfishLayerRenderTargetCapture.resolve(vertexConsumer);
        if (target == null) {
            return false;
        }

        // Current part visibility is part of the key, so toggling a part selects, or bakes, a
        // separate mesh.
        final VisibilityKey visibility = visibilityKey(secondaryModel);
        if (visibility == null) {
            return false;
        }
        final CacheKey cacheKey = new CacheKey(frame.primaryDescriptor.key(), frame.descriptorFingerprint,
                visibility);
        // The lock is held only for the lookup and the insert, not while baking, so concurrent
        // renders of one key may each bake before one result is stored.
        CachedSecondary cached = cachedSecondary(secondaryModel, cacheKey);
        if (cached == null) {
            cached = bakeSecondary(secondaryModel, cacheKey, frame.primaryDescriptor);
            if (shouldCache(cached)) {
                cacheSecondary(secondaryModel, cacheKey, cached);
            }
        }
        // An unsupported result reaches this point only straight from a bake, since such results
        // are never cached.
        if (!shouldReplace(cached)) {
            return false;
        }

        poseStack.pushPose();
        try {
            mulPoseAndNormal(poseStack, frame.inverseExternalTransform);
            cached.mesh().draw(poseStack, target.bufferSource(), target.renderType(),
                    packedLight, red, green, blue, alpha, packedOverlay, frame.armature,
                    frame.poseMatrices);
        } finally {
            poseStack.popPose();
        }
        return true;
    }

    static boolean shouldReplace(final CachedSecondary cached) {
        return cached != null && cached.supported() && cached.mesh() != null;
    }

    static boolean shouldCache(final CachedSecondary cached) {
        // Only usable bakes are cached; anything else is baked again on a later frame.
        return shouldReplace(cached);
    }

    /**
     * For example, a model signature "sig" and a secondary class a.b.Wing give the key signature
     * "sig|secondary|a.b.Wing", keeping the entity type id of the primary key.
     */
    private static CachedSecondary bakeSecondary(final AdvancedEntityModel<?> model, final CacheKey cacheKey,
                                                 final HumanoidSkeletonDescriptor primaryDescriptor) {
        // Prevent this secondary cache key from aliasing the primary player's identity.
        final SkeletonKey secondaryKey = new SkeletonKey(
                cacheKey.primaryKey().entityTypeId(),
                cacheKey.primaryKey().modelSignature() + "|secondary|" + model.getClass().getName());
        // Bake under runtime mesh ownership.
        final LionfishHumanoidMeshAdapter.SecondaryResult result =
                RuntimeMeshOwnership.callOwned(() -> LionfishHumanoidMeshAdapter.analyseAndBakeSecondary(
                        model, secondaryKey, primaryDescriptor));
        // A result marked supported but carrying a null mesh is downgraded to unsupported.
        return result.supported() && result.mesh() != null
                ? CachedSecondary.supported(result.mesh())
                : CachedSecondary.unsupported();
    }

    private static CachedSecondary cachedSecondary(final AdvancedEntityModel<?> model, final CacheKey key) {
        synchronized (CACHE) {
            final Map<CacheKey, CachedSecondary> byKey = CACHE.get(model);
            return byKey == null ? null : byKey.get(key);
        }
    }

    /**
     * The per-model cache is created on the first insert for that model.
     */
    private static void cacheSecondary(final AdvancedEntityModel<?> model, final CacheKey key,
                                       final CachedSecondary cached) {
        synchronized (CACHE) {
            CACHE.computeIfAbsent(model, ignored -> new BoundedLruCache<>(MAX_SECONDARY_VARIANTS_PER_MODEL))
                    .put(key, cached);
        }
    }

    /**
     * Same as the primary bridge: pose times transform, and normals times the inverse-transpose of
     * the upper 3x3 unless it is singular.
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
     * The key is positional, following getAllParts order, so the same flags in a different order
     * give a different key. List.copyOf makes it immutable, so its hash cannot change while it is
     * used as a map key. An empty part list or any exception yields null, and the model then
     * renders normally.
     */
    private static VisibilityKey visibilityKey(final AdvancedEntityModel<?> model) {
        try {
            final List<PartVisibility> parts = new ArrayList<>();
            for (AdvancedModelBox part : model.getAllParts()) {
                if (part != null) {
                    parts.add(new PartVisibility(part.showModel, part.isHidden()));
                }
            }
            return parts.isEmpty() ? null : new VisibilityKey(List.copyOf(parts));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A 31-based rolling hash over the x, y and z of each HumanoidJoint bind position, in enum
     * order. With a single joint at (0, 0, 0) the result would be 31*(31*(31*1+0)+0)+0 = 29791. A
     * joint that throws still multiplies the hash by 31, so the position of a missing joint
     * affects the value. floatToIntBits also tells 0.0 apart from -0.0.
     */
    private static int descriptorFingerprint(final HumanoidSkeletonDescriptor descriptor) {
        int hash = 1;
        for (HumanoidJoint joint : HumanoidJoint.values()) {
            try {
                final SkeletonVec3 p = descriptor.bindModelPosition(joint);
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
     * Closing more than once is harmless. Only an installed scope restores the frame seen at open,
     * or removes this thread's entry.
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
                // A closed or no-op scope must not wipe an enclosing secondary frame.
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
     * supported is true only together with a non-null mesh when built through these factories.
     */
    record CachedSecondary(boolean supported, SkinnedMesh mesh) {
        static CachedSecondary supported(final SkinnedMesh mesh) {
            return new CachedSecondary(true, mesh);
        }

        static CachedSecondary unsupported() {
            return new CachedSecondary(false, null);
        }
    }

    private record Frame(Object primaryModel,
                         HumanoidSkeletonDescriptor primaryDescriptor,
                         int descriptorFingerprint,
                         Armature armature,
                         OpenMatrix4f[] poseMatrices,
                         Matrix4f inverseExternalTransform) {
    }

    /**
     * The model instance is the outer map key; this key separates variants by descriptor identity,
     * bind-pose hash and visibility.
     */
    private record CacheKey(SkeletonKey primaryKey,
                            int descriptorFingerprint,
                            VisibilityKey visibility) {
    }

    private record VisibilityKey(List<PartVisibility> parts) {
    }

    private record PartVisibility(boolean showModel, boolean hidden) {
    }

    private LionfishSecondaryModelLayerBridge() {
    }
}
