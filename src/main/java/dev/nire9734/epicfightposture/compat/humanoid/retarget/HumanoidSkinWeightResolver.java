/*
 * Turns a source rig node and a vertex position into one- or two-joint skin weights for the
 * humanoid skeleton. The constructor records which source nodes directly carry a semantic joint,
 * and whether elbows and knees have their own nodes. weights() climbs the node's parent chain to
 * the nearest such owner, then binds rigidly or calls semanticWeights. Limb and torso owners blend
 * two output joint ids: the position is projected onto the bind-pose axis from start to end joint,
 * and the weight ramps across a band centred on the bend joint.
 */
package dev.nire9734.epicfightposture.compat.humanoid.retarget;

import dev.nire9734.epicfightposture.compat.humanoid.rig.HumanoidSemanticAnalysis;
import dev.nire9734.epicfightposture.compat.humanoid.rig.SemanticJointCandidate;
import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceNodeSnapshot;
import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceRigSnapshot;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidJoint;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.JointOrigin;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Computes humanoid skin weights from a resolved semantic source rig.
 */
public final class HumanoidSkinWeightResolver {

    /**
     * Threshold for treating a squared axis length, chain length or weight sum as zero, and for
     * snapping a distal weight near 0 or 1 to a rigid binding.
     */
    private static final float EPSILON = 0.000001F;
    private static final float TRANSITION_SHORT_SEGMENT_FACTOR = 0.16F;
    private static final float MIN_TRANSITION_HALF_WIDTH = 0.025F;
    private static final float MAX_TRANSITION_HALF_WIDTH = 0.12F;

    /**
     * Output joint ids written into SkinWeights; SecondaryDeformationPolicy compares against these
     * same constants, so changing one changes which pairs it accepts as transitions.
     */
    public static final int ROOT = 0;
    public static final int THIGH_RIGHT = 1;
    public static final int LEG_RIGHT = 2;
    public static final int THIGH_LEFT = 4;
    public static final int LEG_LEFT = 5;
    public static final int CHEST = 8;
    public static final int HEAD = 9;
    public static final int ARM_RIGHT = 11;
    public static final int HAND_RIGHT = 12;
    public static final int ARM_LEFT = 16;
    public static final int HAND_LEFT = 17;

    private final SourceRigSnapshot snapshot;
    private final HumanoidSkeletonDescriptor descriptor;
    private final Map<String, HumanoidJoint> directOwners;
    /**
     * True when the elbow or knee has its own source node; shoulder or hip geometry then stays
     * rigid, since nodes at or below the elbow or knee node resolve to that joint instead.
     */
    private final boolean explicitRightElbow;
    private final boolean explicitLeftElbow;
    private final boolean explicitRightKnee;
    private final boolean explicitLeftKnee;

    public HumanoidSkinWeightResolver(SourceRigSnapshot snapshot, HumanoidSemanticAnalysis analysis, HumanoidSkeletonDescriptor descriptor) {
        this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(analysis, "analysis");
        this.descriptor = Objects.requireNonNull(descriptor, "descriptor");
        Map<String, HumanoidJoint> owners = new HashMap<>();
        for (SemanticJointCandidate candidate : analysis.candidates().values()) {
            if (candidate.origin() != JointOrigin.SOURCE) {
                continue;
            }
            // Only candidates from a real source node are indexed; if several joints name one
            // node, putIfAbsent keeps the first met in iteration.
            candidate.sourceNodeId().ifPresent(sourceId -> owners.putIfAbsent(sourceId, candidate.joint()));
        }
        this.directOwners = Map.copyOf(owners);
        this.explicitRightElbow = hasDirectSource(analysis, HumanoidJoint.ELBOW_RIGHT);
        this.explicitLeftElbow = hasDirectSource(analysis, HumanoidJoint.ELBOW_LEFT);
        this.explicitRightKnee = hasDirectSource(analysis, HumanoidJoint.KNEE_RIGHT);
        this.explicitLeftKnee = hasDirectSource(analysis, HumanoidJoint.KNEE_LEFT);
    }

    /**
     * The search starts at the node itself, so a non-owner inherits its nearest owning ancestor;
     * with no owner anywhere up the chain the vertex goes rigidly to ROOT.
     */
    public SkinWeights weights(String sourceNodeId, SkeletonVec3 position) {
        Objects.requireNonNull(sourceNodeId, "sourceNodeId");
        Objects.requireNonNull(position, "position");
        HumanoidJoint owner = nearestSemanticOwner(sourceNodeId);
        if (owner == null) {
            return SkinWeights.rigid(ROOT);
        }
        return switch (owner) {
            // With an explicit elbow or knee the upper segment is bound whole to the upper id;
            // otherwise the bend is inferred from position along the shoulder-to-wrist or
            // hip-to-ankle chain.
            case SHOULDER_RIGHT -> this.explicitRightElbow ? SkinWeights.rigid(ARM_RIGHT) : semanticWeights(descriptor, owner, position);
            case SHOULDER_LEFT -> this.explicitLeftElbow ? SkinWeights.rigid(ARM_LEFT) : semanticWeights(descriptor, owner, position);
            case HIP_RIGHT -> this.explicitRightKnee ? SkinWeights.rigid(THIGH_RIGHT) : semanticWeights(descriptor, owner, position);
            case HIP_LEFT -> this.explicitLeftKnee ? SkinWeights.rigid(THIGH_LEFT) : semanticWeights(descriptor, owner, position);
            default -> semanticWeights(descriptor, owner, position);
        };
    }

    /**
     * Maps a geometry owner to skin weights, blending between the upper and
     * lower joint of a limb or the torso around its bend.
     */
    public static SkinWeights semanticWeights(HumanoidSkeletonDescriptor descriptor, HumanoidJoint owner, SkeletonVec3 position) {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(position, "position");
        // The switch lists every HumanoidJoint constant, so a new enum constant will not compile
        // here until it is mapped.
        return switch (owner) {
            case SHOULDER_RIGHT -> chainBlend(descriptor, position, HumanoidJoint.SHOULDER_RIGHT, HumanoidJoint.ELBOW_RIGHT, HumanoidJoint.WRIST_RIGHT, ARM_RIGHT, HAND_RIGHT);
            case SHOULDER_LEFT -> chainBlend(descriptor, position, HumanoidJoint.SHOULDER_LEFT, HumanoidJoint.ELBOW_LEFT, HumanoidJoint.WRIST_LEFT, ARM_LEFT, HAND_LEFT);
            case HIP_RIGHT -> chainBlend(descriptor, position, HumanoidJoint.HIP_RIGHT, HumanoidJoint.KNEE_RIGHT, HumanoidJoint.ANKLE_RIGHT, THIGH_RIGHT, LEG_RIGHT);
            case HIP_LEFT -> chainBlend(descriptor, position, HumanoidJoint.HIP_LEFT, HumanoidJoint.KNEE_LEFT, HumanoidJoint.ANKLE_LEFT, THIGH_LEFT, LEG_LEFT);
            case ROOT, SPINE, CHEST -> torsoWeights(descriptor, position);
            case NECK, HEAD -> SkinWeights.rigid(HEAD);
            case ELBOW_RIGHT, WRIST_RIGHT -> SkinWeights.rigid(HAND_RIGHT);
            case ELBOW_LEFT, WRIST_LEFT -> SkinWeights.rigid(HAND_LEFT);
            case KNEE_RIGHT, ANKLE_RIGHT -> SkinWeights.rigid(LEG_RIGHT);
            case KNEE_LEFT, ANKLE_LEFT -> SkinWeights.rigid(LEG_LEFT);
        };
    }

    /**
     * One id per owner with no position blending; unlike semanticWeights, SPINE maps straight to
     * CHEST and ROOT stays ROOT.
     */
    public static int deformationJointId(HumanoidJoint owner) {
        Objects.requireNonNull(owner, "owner");
        return switch (owner) {
            case SHOULDER_RIGHT -> ARM_RIGHT;
            case SHOULDER_LEFT -> ARM_LEFT;
            case HIP_RIGHT -> THIGH_RIGHT;
            case HIP_LEFT -> THIGH_LEFT;
            case ROOT -> ROOT;
            case SPINE, CHEST -> CHEST;
            case NECK, HEAD -> HEAD;
            case ELBOW_RIGHT, WRIST_RIGHT -> HAND_RIGHT;
            case ELBOW_LEFT, WRIST_LEFT -> HAND_LEFT;
            case KNEE_RIGHT, ANKLE_RIGHT -> LEG_RIGHT;
            case KNEE_LEFT, ANKLE_LEFT -> LEG_LEFT;
        };
    }

    /**
     * Same blend as chainBlend, with SPINE as the bend between ROOT and CHEST.
     */
    public static SkinWeights torsoWeights(HumanoidSkeletonDescriptor descriptor, SkeletonVec3 position) {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(position, "position");
        SkeletonVec3 start = descriptor.bindModelPosition(HumanoidJoint.ROOT);
        SkeletonVec3 bend = descriptor.bindModelPosition(HumanoidJoint.SPINE);
        SkeletonVec3 end = descriptor.bindModelPosition(HumanoidJoint.CHEST);
        float distalWeight = distalBlendWeight(position, start, bend, end);
        if (distalWeight <= EPSILON) {
            return SkinWeights.rigid(ROOT);
        }
        if (distalWeight >= 1.0F - EPSILON) {
            return SkinWeights.rigid(CHEST);
        }
        return SkinWeights.blend(ROOT, CHEST, 1.0F - distalWeight, distalWeight);
    }

    private HumanoidJoint nearestSemanticOwner(String sourceNodeId) {
        // Returns null once a node with no parent is reached without a match.
        SourceNodeSnapshot cursor = snapshot.node(sourceNodeId);
        while (true) {
            HumanoidJoint owner = directOwners.get(cursor.id());
            if (owner != null) {
                return owner;
            }
            if (cursor.parentId().isEmpty()) {
                return null;
            }
            cursor = snapshot.node(cursor.parentId().orElseThrow());
        }
    }

    private static SkinWeights chainBlend(
            HumanoidSkeletonDescriptor descriptor,
            SkeletonVec3 position,
            HumanoidJoint startJoint,
            HumanoidJoint bendJoint,
            HumanoidJoint endJoint,
            int proximalJointId,
            int distalJointId
    ) {
        SkeletonVec3 start = descriptor.bindModelPosition(startJoint);
        SkeletonVec3 bend = descriptor.bindModelPosition(bendJoint);
        SkeletonVec3 end = descriptor.bindModelPosition(endJoint);
        float distalWeight = distalBlendWeight(position, start, bend, end);
        if (distalWeight <= EPSILON) {
            return SkinWeights.rigid(proximalJointId);
        }
        if (distalWeight >= 1.0F - EPSILON) {
            return SkinWeights.rigid(distalJointId);
        }
        return SkinWeights.blend(proximalJointId, distalJointId, 1.0F - distalWeight, distalWeight);
    }

    /**
     * Example: start (0,0,0), bend (0,0.5,0), end (0,1,0) give axis length squared 1, bendT 0.5
     * and half-width 0.08, so the band runs from t 0.42 to 0.58; a position at y 0.46 gives weight
     * (0.46-0.42)/0.16 = 0.25.
     */
    static float distalBlendWeight(SkeletonVec3 position, SkeletonVec3 start, SkeletonVec3 bend, SkeletonVec3 end) {
        SkeletonVec3 axis = end.subtract(start);
        float denominator = axis.lengthSquared();
        // Start and end at one point give no usable axis, so everything falls to the proximal
        // joint.
        if (denominator <= EPSILON) {
            return 0.0F;
        }
        // t is not clamped, so points before the start or past the end land outside the band and
        // give 0 or 1; only the bend's projection is clamped, keeping the band centre within 0..1.
        float t = dot(position.subtract(start), axis) / denominator;
        float bendT = clamp01(dot(bend.subtract(start), axis) / denominator);
        if (!Float.isFinite(t) || !Float.isFinite(bendT)) {
            return 0.0F;
        }
        float transitionHalfWidth = transitionHalfWidth(start, bend, end);
        float lowerEdge = bendT - transitionHalfWidth;
        float upperEdge = bendT + transitionHalfWidth;
        if (t <= lowerEdge) {
            return 0.0F;
        }
        if (t >= upperEdge) {
            return 1.0F;
        }
        return clamp01((t - lowerEdge) / Math.max(EPSILON, upperEdge - lowerEdge));
    }

    /**
     * Half-width is a fraction of the normalised axis, scaled by the shorter segment's share of
     * the chain: equal segments give 0.5 × 0.16 = 0.08, and a 0.1/0.9 split gives 0.016, which the
     * clamp raises to 0.025.
     */
    static float transitionHalfWidth(SkeletonVec3 start, SkeletonVec3 bend, SkeletonVec3 end) {
        float upperLength = start.distanceTo(bend);
        float lowerLength = bend.distanceTo(end);
        float chainLength = upperLength + lowerLength;
        if (chainLength <= EPSILON) {
            return MIN_TRANSITION_HALF_WIDTH;
        }
        float shorterFraction = Math.min(upperLength, lowerLength) / chainLength;
        return clamp(shorterFraction * TRANSITION_SHORT_SEGMENT_FACTOR, MIN_TRANSITION_HALF_WIDTH, MAX_TRANSITION_HALF_WIDTH);
    }

    /**
     * True only when the joint's candidate exists, came from the source rig and names a source
     * node.
     */
    private static boolean hasDirectSource(HumanoidSemanticAnalysis analysis, HumanoidJoint joint) {
        return analysis.candidate(joint)
                .filter(candidate -> candidate.origin() == JointOrigin.SOURCE)
                .flatMap(SemanticJointCandidate::sourceNodeId)
                .isPresent();
    }

    private static float dot(SkeletonVec3 first, SkeletonVec3 second) {
        return first.x() * second.x() + first.y() * second.y() + first.z() * second.z();
    }

    private static float clamp01(float value) {
        return clamp(value, 0.0F, 1.0F);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * A rigid value still has secondJoint 0, which equals ROOT, so readers must check count before
     * using the second slot.
     */
    public record SkinWeights(int firstJoint, int secondJoint, float firstWeight, float secondWeight, int count) {

        public SkinWeights {
            if (count < 1 || count > 2) {
                throw new IllegalArgumentException("Humanoid skin weight count must be 1 or 2");
            }
            if (!Float.isFinite(firstWeight) || !Float.isFinite(secondWeight)) {
                throw new IllegalArgumentException("Humanoid skin weights must be finite");
            }
        }

        public static SkinWeights rigid(int joint) {
            return new SkinWeights(joint, 0, 1.0F, 0.0F, 1);
        }

        /**
         * Normalises the weights to sum 1, so 0.3 and 0.9 become 0.25 and 0.75; a sum at or below
         * EPSILON falls back to rigid on the first joint.
         */
        public static SkinWeights blend(int firstJoint, int secondJoint, float firstWeight, float secondWeight) {
            float sum = firstWeight + secondWeight;
            if (sum <= EPSILON) {
                return rigid(firstJoint);
            }
            return new SkinWeights(firstJoint, secondJoint, firstWeight / sum, secondWeight / sum, 2);
        }
    }
}
