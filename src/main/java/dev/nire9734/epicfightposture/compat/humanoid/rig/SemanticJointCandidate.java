/*
 * Immutable record of one proposed joint: its bind-model position, optional source node id, origin
 * and confidence. The canonical constructor rejects null fields and confidence outside [0, 1]. It
 * also requires a node id for SOURCE origin and forbids one for VIRTUAL. fromSource takes the
 * position from the referenced node's bind-model transform, and virtual builds a sourceless
 * candidate for interpolated joints.
 */
package dev.nire9734.epicfightposture.compat.humanoid.rig;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidJoint;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.JointOrigin;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import java.util.Objects;
import java.util.Optional;

public record SemanticJointCandidate(
		HumanoidJoint joint,
		SkeletonVec3 bindModelPosition,
		Optional<String> sourceNodeId,
		JointOrigin origin,
		float confidence
) {
	public SemanticJointCandidate(HumanoidJoint joint,
			SkeletonVec3 bindModelPosition,
			Optional<String> sourceNodeId,
			JointOrigin origin,
			float confidence) {
		Objects.requireNonNull(joint, "joint");
		Objects.requireNonNull(bindModelPosition, "bindModelPosition");
		Objects.requireNonNull(sourceNodeId, "sourceNodeId");
		Objects.requireNonNull(origin, "origin");
		// Float.isFinite also rejects NaN, which would otherwise pass both range comparisons.
		if (!Float.isFinite(confidence) || confidence < 0.0F || confidence > 1.0F) {
			throw new IllegalArgumentException("Candidate confidence must be within [0, 1]");
		}
		if (origin == JointOrigin.SOURCE && sourceNodeId.isEmpty()) {
			throw new IllegalArgumentException("SOURCE candidate requires a source node id");
		}
		if (origin == JointOrigin.VIRTUAL && sourceNodeId.isPresent()) {
			throw new IllegalArgumentException("VIRTUAL candidate must not reference a source node");
		}
		this.joint = joint;
		this.bindModelPosition = bindModelPosition;
		this.sourceNodeId = sourceNodeId;
		this.origin = origin;
		this.confidence = confidence;
	}

	/**
	 * The origin is passed through, so node-backed candidates need not be SOURCE; the position
	 * always comes from the node's bind-model transform.
	 */
	public static SemanticJointCandidate fromSource(SourceRigSnapshot snapshot,
			HumanoidJoint joint,
			String sourceNodeId,
			JointOrigin origin,
			float confidence) {
		SourceNodeSnapshot node = snapshot.node(sourceNodeId);
		return new SemanticJointCandidate(
				joint,
				node.bindModelTransform().position(),
				Optional.of(sourceNodeId),
				origin,
				confidence
		);
	}

	public static SemanticJointCandidate virtual(HumanoidJoint joint, SkeletonVec3 position, float confidence) {
		return new SemanticJointCandidate(
				joint,
				position,
				Optional.empty(),
				JointOrigin.VIRTUAL,
				confidence
		);
	}
}
