/*
 * Holds an immutable per-joint map of semantic joint candidates and checks that each key matches
 * its candidate's joint. The constructor copies the input into an EnumMap. For each arm and leg it
 * then removes the elbow or knee when its bind model position lies within a small distance of the
 * shoulder or hip, or of the wrist or ankle. Finally the map is frozen with Map.copyOf, and both
 * accessors read that one frozen map.
 */
package dev.nire9734.epicfightposture.compat.humanoid.rig;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidJoint;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class HumanoidSemanticAnalysis {
    /**
     * Distance between bind model positions at or below which two joints count as the same point.
     */
    private static final float COLLAPSED_INTERIOR_EPSILON = 0.00001F;

    private final Map<HumanoidJoint, SemanticJointCandidate> candidates;

    public HumanoidSemanticAnalysis(Map<HumanoidJoint, SemanticJointCandidate> candidates) {
        Objects.requireNonNull(candidates, "candidates");

        // Working on a private copy keeps the removals below from touching the caller's map.
        EnumMap<HumanoidJoint, SemanticJointCandidate> copy = new EnumMap<>(HumanoidJoint.class);

        candidates.forEach((joint, candidate) -> {
            Objects.requireNonNull(joint, "semantic joint key");
            Objects.requireNonNull(candidate, "semantic joint candidate");

            // A candidate stored under the wrong joint key fails construction instead of being
            // silently re-keyed.
            if (candidate.joint() != joint) {
                throw new IllegalArgumentException("Candidate joint does not match map key: " + joint);
            }

            copy.put(joint, candidate);
        });

        // The four calls are independent, because each removes only an interior joint and no
        // interior joint serves as another call's neighbour, so their order does not matter.
        discardCollapsedInterior(
                copy,
                HumanoidJoint.ELBOW_LEFT,
                HumanoidJoint.SHOULDER_LEFT,
                HumanoidJoint.WRIST_LEFT
        );
        discardCollapsedInterior(
                copy,
                HumanoidJoint.ELBOW_RIGHT,
                HumanoidJoint.SHOULDER_RIGHT,
                HumanoidJoint.WRIST_RIGHT
        );
        discardCollapsedInterior(
                copy,
                HumanoidJoint.KNEE_LEFT,
                HumanoidJoint.HIP_LEFT,
                HumanoidJoint.ANKLE_LEFT
        );
        discardCollapsedInterior(
                copy,
                HumanoidJoint.KNEE_RIGHT,
                HumanoidJoint.HIP_RIGHT,
                HumanoidJoint.ANKLE_RIGHT
        );

        // The stored map is unmodifiable, so callers of candidates() cannot change it.
        this.candidates = Map.copyOf(copy);
    }

    public Map<HumanoidJoint, SemanticJointCandidate> candidates() {
        return candidates;
    }

    public Optional<SemanticJointCandidate> candidate(HumanoidJoint joint) {
        // Also empty for an elbow or knee that was discarded as collapsed.
        return Optional.ofNullable(candidates.get(joint));
    }

    // Drops an interior joint (elbow/knee) that coincides with its proximal or terminal neighbour.
    private static void discardCollapsedInterior(
            EnumMap<HumanoidJoint, SemanticJointCandidate> candidates,
            HumanoidJoint interiorJoint,
            HumanoidJoint proximalJoint,
            HumanoidJoint terminalJoint
    ) {
        SemanticJointCandidate interior = candidates.get(interiorJoint);
        SemanticJointCandidate proximal = candidates.get(proximalJoint);

        // If the proximal joint is missing, the terminal comparison is skipped too, so the
        // interior joint is kept.
        if (interior == null || proximal == null) {
            return;
        }

        // Example: an elbow and a shoulder at the same bind position have distance 0, so the elbow
        // is removed and the wrist is never consulted.
        if (interior.bindModelPosition().distanceTo(proximal.bindModelPosition()) <= COLLAPSED_INTERIOR_EPSILON) {
            candidates.remove(interiorJoint);
            return;
        }

        SemanticJointCandidate terminal = candidates.get(terminalJoint);

        // The terminal joint is optional. Without it, a non-collapsed interior joint stays.
        if (terminal != null && interior.bindModelPosition().distanceTo(terminal.bindModelPosition()) <= COLLAPSED_INTERIOR_EPSILON) {
            candidates.remove(interiorJoint);
        }
    }
}
