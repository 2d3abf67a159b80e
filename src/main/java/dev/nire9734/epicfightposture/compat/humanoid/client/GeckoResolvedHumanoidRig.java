/*
 * Builds and caches the humanoid rig data that is derived from one GeckoLib baked model. `resolve`
 * captures the model's bind pose through `GeckoSourceRigAdapter`, runs the semantic analyzer on
 * that snapshot, resolves a skeleton descriptor and a skin-weight resolver from the two, and wraps
 * all four in an instance. The constructor then gives every captured bone a single deformation
 * joint id. Instances are cached per model and then per `SkeletonKey`, and `keyFor` builds that
 * key from an entity and its renderer model.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import dev.nire9734.epicfightposture.compat.humanoid.retarget.HumanoidSkinWeightResolver;
import dev.nire9734.epicfightposture.compat.humanoid.rig.ConservativeHumanoidSemanticAnalyzer;
import dev.nire9734.epicfightposture.compat.humanoid.rig.HumanoidSemanticAnalysis;
import dev.nire9734.epicfightposture.compat.humanoid.rig.HumanoidSkeletonResolver;
import dev.nire9734.epicfightposture.compat.humanoid.rig.SemanticJointCandidate;
import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceRigSnapshot;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidJoint;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.JointOrigin;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public final class GeckoResolvedHumanoidRig {

    /**
     * Outer keys are held weakly, so a model's entries can be dropped once the model is no longer
     * reachable. The inner `HashMap` is only touched inside `synchronized (CACHE)` in `resolve`.
     */
    private static final Map<BakedGeoModel, Map<SkeletonKey, GeckoResolvedHumanoidRig>> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    private final SourceRigSnapshot snapshot;
    private final HumanoidSemanticAnalysis analysis;
    private final HumanoidSkeletonDescriptor descriptor;
    private final HumanoidSkinWeightResolver weights;
    private final Map<String, GeoBone> sourceNodes;
    private final IdentityHashMap<GeoBone, Integer> deformationJointIds;

    public static GeckoResolvedHumanoidRig resolve(BakedGeoModel model, SkeletonKey key, GeckoBindPoseOperations operations) {
        if (model == null) throw new IllegalArgumentException("Gecko model cannot be null");
        if (key == null) throw new IllegalArgumentException("Gecko skeleton key cannot be null");
        // The lookup and the build happen under one lock. Concurrent callers for the same model
        // and key therefore get one shared instance, but any capture also blocks every other
        // `resolve` call.
        synchronized (CACHE) {
            Map<SkeletonKey, GeckoResolvedHumanoidRig> byKey = CACHE.computeIfAbsent(model, ignored -> new HashMap<>());
            GeckoResolvedHumanoidRig cached = byKey.get(key);
            if (cached != null) return cached;
            GeckoSourceRigAdapter.Capture capture = GeckoSourceRigAdapter.capture(model, key, operations);
            HumanoidSemanticAnalysis analysis = ConservativeHumanoidSemanticAnalyzer.INSTANCE.analyze(capture.snapshot());
            HumanoidSkeletonDescriptor descriptor = HumanoidSkeletonResolver.resolve(capture.snapshot(), analysis);
            HumanoidSkinWeightResolver weights = new HumanoidSkinWeightResolver(capture.snapshot(), analysis, descriptor);
            GeckoResolvedHumanoidRig created = new GeckoResolvedHumanoidRig(capture.snapshot(), analysis, descriptor, weights, capture.sourceNodes());
            byKey.put(key, created);
            return created;
        }
    }

    /**
     * The second key part joins the `GeoModel` class name and the location with a `|`. For
     * example, class `a.B` with location `ns:geo/x.json` gives `a.B|ns:geo/x.json`, and a null
     * location gives `a.B|null`.
     */
    public static SkeletonKey keyFor(LivingEntity entity, GeoModel<?> geoModel, ResourceLocation modelLocation) {
        // A null entity yields a null id, so it fails with the same "no registry id" exception.
        ResourceLocation entityId = entity == null ? null : EntityType.getKey(entity.getType());
        if (entityId == null) throw new IllegalArgumentException("Gecko humanoid entity has no registry id");
        if (geoModel == null) throw new IllegalArgumentException("Gecko humanoid renderer has no GeoModel");
        return new SkeletonKey(entityId.toString(), geoModel.getClass().getName() + "|" + modelLocation);
    }

    private GeckoResolvedHumanoidRig(
            SourceRigSnapshot snapshot,
            HumanoidSemanticAnalysis analysis,
            HumanoidSkeletonDescriptor descriptor,
            HumanoidSkinWeightResolver weights,
            Map<String, GeoBone> sourceNodes
    ) {
        this.snapshot = snapshot;
        this.analysis = analysis;
        this.descriptor = descriptor;
        this.weights = weights;
        this.sourceNodes = Map.copyOf(sourceNodes);

        // Maps bones that the analysis took directly from the source rig to their joint.
        // `putIfAbsent` keeps the first joint in `HumanoidJoint.values()` order when two joints
        // name the same bone.
        IdentityHashMap<GeoBone, HumanoidJoint> directOwners = new IdentityHashMap<>();
        for (HumanoidJoint joint : HumanoidJoint.values()) {
            SemanticJointCandidate candidate = analysis.candidate(joint).orElse(null);
            if (candidate != null && candidate.origin() == JointOrigin.SOURCE) {
                candidate.sourceNodeId().ifPresent(sourceId -> {
                    GeoBone bone = sourceNodes.get(sourceId);
                    if (bone != null) directOwners.putIfAbsent(bone, joint);
                });
            }
        }

        // Identity map, so `deformationJointId` matches the exact bone instance rather than an
        // equal one.
        this.deformationJointIds = new IdentityHashMap<>();
        // A directly owned bone takes its joint's deformation id. Any other bone asks the weight
        // resolver about its bind-pose pivot and keeps the dominant joint.
        sourceNodes.forEach((nodeId, bone) -> {
            HumanoidJoint directOwner = directOwners.get(bone);
            if (directOwner != null) {
                deformationJointIds.put(bone, HumanoidSkinWeightResolver.deformationJointId(directOwner));
                return;
            }
            int jointId = 0;
            try {
                HumanoidSkinWeightResolver.SkinWeights skin = weights.weights(
                        nodeId,
                        snapshot.node(nodeId).bindModelTransform().position()
                );
                // A single-joint result takes the first joint, and ties also go to the first. For
                // example, weights 0.4 and 0.6 pick the second joint.
                jointId = skin.count() == 1 || skin.firstWeight() >= skin.secondWeight()
                        ? skin.firstJoint()
                        : skin.secondJoint();
            } catch (Throwable ignored) {
                // Bones whose weights cannot be resolved fall back to joint 0.
            }
            deformationJointIds.put(bone, jointId);
        });
    }

    SourceRigSnapshot snapshot() {
        return snapshot;
    }

    HumanoidSkeletonDescriptor descriptor() {
        return descriptor;
    }

    HumanoidSkinWeightResolver weights() {
        return weights;
    }

    /**
     * Unlike the constructor, this does not check the candidate's origin. It is empty when the
     * joint has no candidate, the candidate has no source id, or the id is not among the captured
     * nodes.
     */
    public Optional<GeoBone> sourceBone(HumanoidJoint joint) {
        return analysis.candidate(joint)
                .flatMap(SemanticJointCandidate::sourceNodeId)
                .map(sourceNodes::get);
    }

    /**
     * Bones that were not captured into this rig also map to joint 0.
     */
    int deformationJointId(GeoBone bone) {
        return deformationJointIds.getOrDefault(bone, 0);
    }
}
