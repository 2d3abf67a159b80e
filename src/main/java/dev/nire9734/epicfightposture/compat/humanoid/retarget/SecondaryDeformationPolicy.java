/*
 * Decides how a source mesh piece follows the humanoid skeleton from the SkinWeights of its
 * sampled vertices. Each sample adds its dominant joint and the joints it actually uses. The piece
 * is rigid when one joint dominates every sample, deformable or segmented when dominance splits
 * across a pair isCanonicalTransition accepts, and unclassified otherwise.
 */
package dev.nire9734.epicfightposture.compat.humanoid.retarget;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Classifies a source mesh piece from the skin weights of its samples.
 * Pieces whose weights involve more than two joints, or two joints that do
 * not form a canonical transition, are left unclassified.
 */
public final class SecondaryDeformationPolicy {

    /**
     * A second joint with weight at or below this is not counted as involved.
     */
    private static final float WEIGHT_EPSILON = 0.0001F;

    public enum Mode {
        RIGID_ATTACHMENT,
        SEGMENTED_ATTACHMENT,
        DEFORMABLE
    }

    /**
     * rigidJointId is -1 for the non-rigid modes; only rigid decisions must carry a non-negative
     * id.
     */
    public record Decision(Mode mode, int rigidJointId) {

        public Decision {
            Objects.requireNonNull(mode, "mode");
            if (mode == Mode.RIGID_ATTACHMENT && rigidJointId < 0) {
                throw new IllegalArgumentException("Rigid secondary deformation requires a joint id");
            }
        }

        public static Decision rigid(int jointId) {
            return new Decision(Mode.RIGID_ATTACHMENT, jointId);
        }

        public static Decision segmentedAttachment() {
            return new Decision(Mode.SEGMENTED_ATTACHMENT, -1);
        }

        public static Decision deformable() {
            return new Decision(Mode.DEFORMABLE, -1);
        }

        public boolean rigid() {
            return mode == Mode.RIGID_ATTACHMENT;
        }

        public boolean segmented() {
            return mode == Mode.SEGMENTED_ATTACHMENT;
        }
    }

    public static Optional<Decision> classify(Iterable<HumanoidSkinWeightResolver.SkinWeights> samples) {
        return classify(samples, false);
    }

    /**
     * Like {@link #classify(Iterable)}, but pieces spanning a limb transition
     * become segmented attachments instead of deformable.
     */
    public static Optional<Decision> classifySurfaceAttachment(Iterable<HumanoidSkinWeightResolver.SkinWeights> samples) {
        return classify(samples, true);
    }

    private static Optional<Decision> classify(
            Iterable<HumanoidSkinWeightResolver.SkinWeights> samples,
            boolean segmentLimbSurface
    ) {
        Objects.requireNonNull(samples, "samples");
        // Insertion-ordered so the two-element arrays below follow first-seen order, though the
        // pair checks accept either order.
        Set<Integer> dominantJoints = new LinkedHashSet<>();
        Set<Integer> involvedJoints = new LinkedHashSet<>();
        boolean any = false;
        for (HumanoidSkinWeightResolver.SkinWeights skin : samples) {
            // One null sample leaves the whole piece unclassified, as does an empty sample set.
            if (skin == null) {
                return Optional.empty();
            }
            any = true;
            dominantJoints.add(dominantJoint(skin));
            involvedJoints.add(skin.firstJoint());
            if (skin.count() > 1 && skin.secondWeight() > WEIGHT_EPSILON) {
                involvedJoints.add(skin.secondJoint());
            }
            // Stops at the third involved joint, since no accepted pair can cover three.
            if (involvedJoints.size() > 2) {
                return Optional.empty();
            }
        }
        if (!any || dominantJoints.isEmpty()) {
            return Optional.empty();
        }
        // Involved pairs must be canonical even when one joint dominates every sample:
        // blend(ARM_RIGHT, HAND_RIGHT, 0.9, 0.1) alone gives rigid ARM_RIGHT, while the same
        // weights on CHEST and HEAD give empty.
        if (involvedJoints.size() == 2) {
            Integer[] pair = involvedJoints.toArray(Integer[]::new);
            if (!isCanonicalTransition(pair[0], pair[1])) {
                return Optional.empty();
            }
        }
        if (dominantJoints.size() == 1) {
            return Optional.of(Decision.rigid(dominantJoints.iterator().next()));
        }
        // Example: samples rigid on ARM_RIGHT plus one blended 0.3/0.7 toward HAND_RIGHT give two
        // dominants, so classify returns deformable and classifySurfaceAttachment returns
        // segmented; a ROOT/CHEST split is deformable either way.
        if (dominantJoints.size() == 2) {
            Integer[] pair = dominantJoints.toArray(Integer[]::new);
            if (isCanonicalTransition(pair[0], pair[1])) {
                if (segmentLimbSurface && isLimbTransition(pair[0], pair[1])) {
                    return Optional.of(Decision.segmentedAttachment());
                }
                return Optional.of(Decision.deformable());
            }
        }
        return Optional.empty();
    }

    public static int dominantJoint(HumanoidSkinWeightResolver.SkinWeights skin) {
        Objects.requireNonNull(skin, "skin");
        // Ties go to the first joint, and single-joint values always report their first joint.
        if (skin.count() == 1 || skin.firstWeight() >= skin.secondWeight()) {
            return skin.firstJoint();
        }
        return skin.secondJoint();
    }

    /**
     * A joint paired with itself counts as canonical; otherwise only ROOT/CHEST and the four
     * upper-to-lower limb pairs qualify, in either order.
     */
    public static boolean isCanonicalTransition(int first, int second) {
        if (first == second) {
            return true;
        }
        return pair(first, second, HumanoidSkinWeightResolver.ROOT, HumanoidSkinWeightResolver.CHEST)
                || isLimbTransition(first, second);
    }

    public static boolean isLimbTransition(int first, int second) {
        return pair(first, second, HumanoidSkinWeightResolver.ARM_RIGHT, HumanoidSkinWeightResolver.HAND_RIGHT)
                || pair(first, second, HumanoidSkinWeightResolver.ARM_LEFT, HumanoidSkinWeightResolver.HAND_LEFT)
                || pair(first, second, HumanoidSkinWeightResolver.THIGH_RIGHT, HumanoidSkinWeightResolver.LEG_RIGHT)
                || pair(first, second, HumanoidSkinWeightResolver.THIGH_LEFT, HumanoidSkinWeightResolver.LEG_LEFT);
    }

    private static boolean pair(int first, int second, int jointA, int jointB) {
        return (first == jointA && second == jointB) || (first == jointB && second == jointA);
    }

    private SecondaryDeformationPolicy() {
    }
}
