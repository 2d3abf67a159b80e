/*
 * Turns the semantic joint candidates from a humanoid analysis into a complete, validated skeleton
 * descriptor. resolve copies the candidates into an enum map and runs fixed passes over it in
 * order: source-reference checks, geometry recovery for source joints that landed on a neighbour's
 * pivot, midpoint fill-in for absent joints, and midpoint repair for elbows and knees stuck on a
 * limb end. Each pass reads positions written by earlier ones, so the order matters; for example,
 * a virtual elbow is interpolated from a wrist already moved by terminal recovery. It then rejects
 * incomplete or degenerate layouts and summarizes origin counts, mean confidence and left/right
 * asymmetry in a quality record.
 */
package dev.nire9734.epicfightposture.compat.humanoid.rig;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.BodyBounds;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidJoint;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidTopology;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.JointDescriptor;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.JointOrigin;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.RigQuality;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class HumanoidSkeletonResolver {
	/**
	 * Distance at or below which two pivots count as coincident; used both to detect collapse and
	 * in every topology check.
	 */
	private static final float EPSILON = 1.0E-5F;
	/**
	 * Shoulder-to-wrist or hip-to-ankle span at or below which the limb counts as collapsed (four
	 * times EPSILON); interior repair uses half of it.
	 */
	private static final float MIN_RECOVERABLE_LIMB_SPAN = 4.0E-5F;
	/**
	 * Multiplier on the weaker of two parent confidences when a joint is interpolated, e.g.
	 * min(0.9, 0.6) * 0.85 = 0.51.
	 */
	private static final float VIRTUAL_CONFIDENCE_FACTOR = 0.85F;
	/**
	 * Cap on the confidence of geometry-recovered joints: the lower of the original value and 0.72
	 * is kept.
	 */
	private static final float GEOMETRY_RECOVERY_CONFIDENCE = 0.72F;
	/**
	 * Relative left/right length difference above which the rig is flagged asymmetric, e.g. 1.0 vs
	 * 0.75 gives 0.25 > 0.20.
	 */
	private static final float ASYMMETRY_THRESHOLD = 0.20F;

	/**
	 * Throws IllegalArgumentException when a joint listed in HumanoidTopology.ORDER is still
	 * absent after all passes, or when topology validation fails.
	 */
	public static HumanoidSkeletonDescriptor resolve(SourceRigSnapshot snapshot, HumanoidSemanticAnalysis analysis) {
		EnumMap<HumanoidJoint, SemanticJointCandidate> resolved = new EnumMap<>(HumanoidJoint.class);
		// Copied into a local map so the passes below mutate it rather than the analysis result.
		resolved.putAll(analysis.candidates());

		validateSourceReferences(snapshot, resolved);
		recoverCollapsedSourceJoints(snapshot, resolved);
		completeVirtualJoints(resolved);
		// Runs after fill-in so it also catches present elbows or knees that sit on a limb end,
		// which completeVirtualJoints never overwrites.
		repairCollapsedInteriorJoints(resolved);

		// Checked before validateTopology so the error names every absent joint at once instead of
		// the first one position() hits.
		List<HumanoidJoint> missing = HumanoidTopology.ORDER.stream()
				.filter(joint -> !resolved.containsKey(joint))
				.toList();
		if (!missing.isEmpty()) {
			throw new IllegalArgumentException("Humanoid analysis is missing required anchors/joints: " + missing);
		}
		validateTopology(resolved);

		EnumMap<HumanoidJoint, JointDescriptor> joints = new EnumMap<>(HumanoidJoint.class);
		// Only joints listed in ORDER are carried into the descriptor, each with its final
		// position, origin and confidence.
		for (HumanoidJoint joint : HumanoidTopology.ORDER) {
			SemanticJointCandidate candidate = resolved.get(joint);
			joints.put(joint, new JointDescriptor(
					joint,
					candidate.bindModelPosition(),
					candidate.origin(),
					candidate.confidence()
			));
		}

		RigQuality quality = deriveQuality(snapshot, resolved);
		return new HumanoidSkeletonDescriptor(snapshot.key(), joints, snapshot.bounds(), quality);
	}

	/**
	 * Looks up every referenced source node, discarding the result, and enforces that one node
	 * directly backs at most one SOURCE-origin joint; inferred candidates may share a node with
	 * any joint.
	 */
	private static void validateSourceReferences(SourceRigSnapshot snapshot,
			Map<HumanoidJoint, SemanticJointCandidate> candidates) {
		Map<String, HumanoidJoint> directOwners = new HashMap<>();
		for (SemanticJointCandidate candidate : candidates.values()) {
			candidate.sourceNodeId().ifPresent(sourceId -> {
				snapshot.node(sourceId);
				if (candidate.origin() == JointOrigin.SOURCE) {
					HumanoidJoint previous = directOwners.putIfAbsent(sourceId, candidate.joint());
					if (previous != null && previous != candidate.joint()) {
						throw new IllegalArgumentException("Source node "
								+ sourceId
								+ " is directly assigned to both "
								+ previous
								+ " and "
								+ candidate.joint());
					}
				}
			});
		}
	}

	/**
	 * Head goes before torso because torso recovery reads the head's possibly recovered height to
	 * keep the chest below it.
	 */
	private static void recoverCollapsedSourceJoints(SourceRigSnapshot snapshot,
			EnumMap<HumanoidJoint, SemanticJointCandidate> joints) {
		recoverCollapsedHead(snapshot, joints);
		recoverCollapsedTorso(snapshot, joints);
		recoverCollapsedTerminal(snapshot, joints, HumanoidJoint.SHOULDER_LEFT, HumanoidJoint.WRIST_LEFT);
		recoverCollapsedTerminal(snapshot, joints, HumanoidJoint.SHOULDER_RIGHT, HumanoidJoint.WRIST_RIGHT);
		recoverCollapsedTerminal(snapshot, joints, HumanoidJoint.HIP_LEFT, HumanoidJoint.ANKLE_LEFT);
		recoverCollapsedTerminal(snapshot, joints, HumanoidJoint.HIP_RIGHT, HumanoidJoint.ANKLE_RIGHT);
	}

	/**
	 * Applies only when the head pivot lies within EPSILON of the chest and the head has a source
	 * node. The vertical middle of that node's subtree bounds becomes the new height, keeping X
	 * and Z. With chest y 1.5 and bounds 1.4..2.0 the middle 1.7 is used; with bounds 1.0..1.6 the
	 * middle 1.3 is not above the chest, so the top 1.6 is used.
	 */
	private static void recoverCollapsedHead(SourceRigSnapshot snapshot,
			EnumMap<HumanoidJoint, SemanticJointCandidate> joints) {
		SemanticJointCandidate chest = joints.get(HumanoidJoint.CHEST);
		SemanticJointCandidate head = joints.get(HumanoidJoint.HEAD);
		if (chest == null
				|| head == null
				|| chest.bindModelPosition().distanceTo(head.bindModelPosition()) > EPSILON
				|| head.sourceNodeId().isEmpty()) {
			return;
		}

		String sourceId = head.sourceNodeId().orElseThrow();
		Optional<BodyBounds> bounds = HumanoidGeometryInference.subtreeBounds(snapshot, sourceId);
		if (bounds.isEmpty()) {
			return;
		}

		BodyBounds headBounds = bounds.orElseThrow();
		SkeletonVec3 sourcePivot = head.bindModelPosition();
		float recoveredY = (headBounds.min().y() + headBounds.max().y()) * 0.5F;
		if (recoveredY <= chest.bindModelPosition().y() + EPSILON) {
			recoveredY = headBounds.max().y();
		}
		// If even the top of the bounds is not above the chest, the head is left as it was and the
		// CHEST to HEAD segment check later rejects it.
		if (recoveredY <= chest.bindModelPosition().y() + EPSILON) {
			return;
		}

		joints.put(HumanoidJoint.HEAD, new SemanticJointCandidate(
				HumanoidJoint.HEAD,
				new SkeletonVec3(sourcePivot.x(), recoveredY, sourcePivot.z()),
				Optional.of(sourceId),
				JointOrigin.INFERRED_FROM_GEOMETRY,
				Math.min(head.confidence(), GEOMETRY_RECOVERY_CONFIDENCE)
		));
	}

	/**
	 * Applies when the chest sits within EPSILON of the hip midpoint, i.e. on the root, and has a
	 * source node; the new chest keeps its X and Z and takes a height from the node's bounds.
	 */
	private static void recoverCollapsedTorso(SourceRigSnapshot snapshot,
			EnumMap<HumanoidJoint, SemanticJointCandidate> joints) {
		SemanticJointCandidate chest = joints.get(HumanoidJoint.CHEST);
		SemanticJointCandidate leftHip = joints.get(HumanoidJoint.HIP_LEFT);
		SemanticJointCandidate rightHip = joints.get(HumanoidJoint.HIP_RIGHT);
		if (chest == null || leftHip == null || rightHip == null || chest.sourceNodeId().isEmpty()) {
			return;
		}

		SkeletonVec3 inferredRoot = SkeletonVec3.lerp(
				leftHip.bindModelPosition(),
				rightHip.bindModelPosition(),
				0.5F
		);
		if (chest.bindModelPosition().distanceTo(inferredRoot) > EPSILON) {
			return;
		}

		String sourceId = chest.sourceNodeId().orElseThrow();
		Optional<BodyBounds> bounds = HumanoidGeometryInference.ownOrSubtreeBounds(snapshot, sourceId);
		if (bounds.isEmpty()) {
			return;
		}

		BodyBounds torsoBounds = bounds.orElseThrow();
		SkeletonVec3 sourcePivot = chest.bindModelPosition();
		float recoveredY = (torsoBounds.min().y() + torsoBounds.max().y()) * 0.5F;
		if (recoveredY <= inferredRoot.y() + EPSILON) {
			recoveredY = torsoBounds.max().y();
		}

		// Keeps the chest below the head: with root y 1.0, head 1.6 and bounds 0.9..2.4, the
		// middle 1.65 reaches the head, so (1.0 + 1.6) / 2 = 1.3 is used.
		SemanticJointCandidate head = joints.get(HumanoidJoint.HEAD);
		if (head != null && recoveredY >= head.bindModelPosition().y() - EPSILON) {
			recoveredY = (inferredRoot.y() + head.bindModelPosition().y()) * 0.5F;
		}
		if (recoveredY <= inferredRoot.y() + EPSILON) {
			return;
		}

		joints.put(HumanoidJoint.CHEST, new SemanticJointCandidate(
				HumanoidJoint.CHEST,
				new SkeletonVec3(sourcePivot.x(), recoveredY, sourcePivot.z()),
				Optional.of(sourceId),
				JointOrigin.INFERRED_FROM_GEOMETRY,
				Math.min(chest.confidence(), GEOMETRY_RECOVERY_CONFIDENCE)
		));
	}

	/**
	 * Applies when a wrist or ankle is within MIN_RECOVERABLE_LIMB_SPAN of its shoulder or hip. A
	 * distal centre is asked of the terminal's own source node first, then of the proximal node. A
	 * missing node or empty result yields the anchor itself, which counts as failure and leaves
	 * the joint unchanged.
	 */
	private static void recoverCollapsedTerminal(SourceRigSnapshot snapshot,
			EnumMap<HumanoidJoint, SemanticJointCandidate> joints,
			HumanoidJoint proximalJoint,
			HumanoidJoint terminalJoint) {
		SemanticJointCandidate proximal = joints.get(proximalJoint);
		SemanticJointCandidate terminal = joints.get(terminalJoint);
		if (proximal == null
				|| terminal == null
				|| proximal.bindModelPosition().distanceTo(terminal.bindModelPosition()) > MIN_RECOVERABLE_LIMB_SPAN) {
			return;
		}

		SkeletonVec3 anchor = proximal.bindModelPosition();
		SkeletonVec3 recovered = terminal.sourceNodeId()
				.flatMap(sourceId -> HumanoidGeometryInference.inferDistalCenter(snapshot, sourceId, anchor))
				.orElse(anchor);
		if (recovered.distanceTo(anchor) <= MIN_RECOVERABLE_LIMB_SPAN) {
			recovered = proximal.sourceNodeId()
					.flatMap(sourceId -> HumanoidGeometryInference.inferDistalCenter(snapshot, sourceId, anchor))
					.orElse(anchor);
		}
		if (recovered.distanceTo(anchor) <= MIN_RECOVERABLE_LIMB_SPAN) {
			return;
		}

		// The terminal's node is recorded whenever it has one, even if the position came from the
		// proximal node's geometry.
		Optional<String> recoveredSource = terminal.sourceNodeId().isPresent()
				? terminal.sourceNodeId()
				: proximal.sourceNodeId();
		joints.put(terminalJoint, new SemanticJointCandidate(
				terminalJoint,
				recovered,
				recoveredSource,
				JointOrigin.INFERRED_FROM_GEOMETRY,
				Math.min(terminal.confidence(), GEOMETRY_RECOVERY_CONFIDENCE)
		));
	}

	/**
	 * Order matters: ROOT and CHEST are filled first because SPINE needs both, and NECK needs
	 * CHEST. Each call fills only an absent target.
	 */
	private static void completeVirtualJoints(EnumMap<HumanoidJoint, SemanticJointCandidate> joints) {
		inferBetween(joints, HumanoidJoint.ROOT, HumanoidJoint.HIP_LEFT, HumanoidJoint.HIP_RIGHT, 0.5F);
		inferBetween(joints, HumanoidJoint.CHEST, HumanoidJoint.SHOULDER_LEFT, HumanoidJoint.SHOULDER_RIGHT, 0.5F);
		inferBetween(joints, HumanoidJoint.SPINE, HumanoidJoint.ROOT, HumanoidJoint.CHEST, 0.5F);
		inferBetween(joints, HumanoidJoint.NECK, HumanoidJoint.CHEST, HumanoidJoint.HEAD, 0.5F);
		inferBetween(joints, HumanoidJoint.ELBOW_LEFT, HumanoidJoint.SHOULDER_LEFT, HumanoidJoint.WRIST_LEFT, 0.5F);
		inferBetween(joints, HumanoidJoint.ELBOW_RIGHT, HumanoidJoint.SHOULDER_RIGHT, HumanoidJoint.WRIST_RIGHT, 0.5F);
		inferBetween(joints, HumanoidJoint.KNEE_LEFT, HumanoidJoint.HIP_LEFT, HumanoidJoint.ANKLE_LEFT, 0.5F);
		inferBetween(joints, HumanoidJoint.KNEE_RIGHT, HumanoidJoint.HIP_RIGHT, HumanoidJoint.ANKLE_RIGHT, 0.5F);
	}

	private static void repairCollapsedInteriorJoints(EnumMap<HumanoidJoint, SemanticJointCandidate> joints) {
		repairCollapsedInterior(joints, HumanoidJoint.ELBOW_LEFT, HumanoidJoint.SHOULDER_LEFT, HumanoidJoint.WRIST_LEFT);
		repairCollapsedInterior(joints, HumanoidJoint.ELBOW_RIGHT, HumanoidJoint.SHOULDER_RIGHT, HumanoidJoint.WRIST_RIGHT);
		repairCollapsedInterior(joints, HumanoidJoint.KNEE_LEFT, HumanoidJoint.HIP_LEFT, HumanoidJoint.ANKLE_LEFT);
		repairCollapsedInterior(joints, HumanoidJoint.KNEE_RIGHT, HumanoidJoint.HIP_RIGHT, HumanoidJoint.ANKLE_RIGHT);
	}

	/**
	 * Replaces an elbow or knee lying within EPSILON of either limb end with the limb midpoint as
	 * a VIRTUAL joint, which drops any source reference it had.
	 */
	private static void repairCollapsedInterior(EnumMap<HumanoidJoint, SemanticJointCandidate> joints,
			HumanoidJoint interiorJoint,
			HumanoidJoint proximalJoint,
			HumanoidJoint terminalJoint) {
		SemanticJointCandidate interior = joints.get(interiorJoint);
		SemanticJointCandidate proximal = joints.get(proximalJoint);
		SemanticJointCandidate terminal = joints.get(terminalJoint);
		if (interior == null || proximal == null || terminal == null) {
			return;
		}

		SkeletonVec3 proximalPosition = proximal.bindModelPosition();
		SkeletonVec3 terminalPosition = terminal.bindModelPosition();
		// For a span of at most 2e-5 the midpoint would be at most EPSILON from both ends and
		// still fail requireSegment, so no repair is attempted.
		if (proximalPosition.distanceTo(terminalPosition) <= MIN_RECOVERABLE_LIMB_SPAN * 0.5F) {
			return;
		}

		SkeletonVec3 interiorPosition = interior.bindModelPosition();
		if (interiorPosition.distanceTo(proximalPosition) > EPSILON
				&& interiorPosition.distanceTo(terminalPosition) > EPSILON) {
			return;
		}

		float confidence = Math.min(proximal.confidence(), terminal.confidence()) * VIRTUAL_CONFIDENCE_FACTOR;
		joints.put(interiorJoint, SemanticJointCandidate.virtual(
				interiorJoint,
				SkeletonVec3.lerp(proximalPosition, terminalPosition, 0.5F),
				confidence
		));
	}

	/**
	 * Never overwrites an existing target and needs both parents; the new joint is VIRTUAL at
	 * lerp(first, second, alpha), and every caller passes 0.5.
	 */
	private static void inferBetween(EnumMap<HumanoidJoint, SemanticJointCandidate> joints,
			HumanoidJoint target,
			HumanoidJoint first,
			HumanoidJoint second,
			float alpha) {
		if (joints.containsKey(target)) {
			return;
		}
		SemanticJointCandidate firstCandidate = joints.get(first);
		SemanticJointCandidate secondCandidate = joints.get(second);
		if (firstCandidate == null || secondCandidate == null) {
			return;
		}

		float confidence = Math.min(firstCandidate.confidence(), secondCandidate.confidence())
				* VIRTUAL_CONFIDENCE_FACTOR;
		joints.put(target, SemanticJointCandidate.virtual(
				target,
				SkeletonVec3.lerp(firstCandidate.bindModelPosition(), secondCandidate.bindModelPosition(), alpha),
				confidence
		));
	}

	/**
	 * Requires the head above the root on Y, shoulders and hips on distinct pivots, and every
	 * segment of the spine chain and each limb longer than EPSILON.
	 */
	private static void validateTopology(Map<HumanoidJoint, SemanticJointCandidate> joints) {
		SkeletonVec3 root = position(joints, HumanoidJoint.ROOT);
		SkeletonVec3 head = position(joints, HumanoidJoint.HEAD);
		if (head.y() <= root.y() + EPSILON) {
			throw new IllegalArgumentException("Humanoid head must be above the pelvis/root in EFPI model space");
		}

		validateLeftRight(joints, HumanoidJoint.SHOULDER_LEFT, HumanoidJoint.SHOULDER_RIGHT, "shoulders");
		validateLeftRight(joints, HumanoidJoint.HIP_LEFT, HumanoidJoint.HIP_RIGHT, "hips");

		requireSegment(joints, HumanoidJoint.ROOT, HumanoidJoint.CHEST);
		requireSegment(joints, HumanoidJoint.CHEST, HumanoidJoint.HEAD);
		requireSegment(joints, HumanoidJoint.SHOULDER_LEFT, HumanoidJoint.ELBOW_LEFT);
		requireSegment(joints, HumanoidJoint.ELBOW_LEFT, HumanoidJoint.WRIST_LEFT);
		requireSegment(joints, HumanoidJoint.SHOULDER_RIGHT, HumanoidJoint.ELBOW_RIGHT);
		requireSegment(joints, HumanoidJoint.ELBOW_RIGHT, HumanoidJoint.WRIST_RIGHT);
		requireSegment(joints, HumanoidJoint.HIP_LEFT, HumanoidJoint.KNEE_LEFT);
		requireSegment(joints, HumanoidJoint.KNEE_LEFT, HumanoidJoint.ANKLE_LEFT);
		requireSegment(joints, HumanoidJoint.HIP_RIGHT, HumanoidJoint.KNEE_RIGHT);
		requireSegment(joints, HumanoidJoint.KNEE_RIGHT, HumanoidJoint.ANKLE_RIGHT);
	}

	private static void validateLeftRight(Map<HumanoidJoint, SemanticJointCandidate> joints,
			HumanoidJoint leftJoint,
			HumanoidJoint rightJoint,
			String label) {
		SkeletonVec3 left = position(joints, leftJoint);
		SkeletonVec3 right = position(joints, rightJoint);
		if (left.distanceTo(right) <= EPSILON) {
			throw new IllegalArgumentException("Humanoid " + label + " collapse to the same pivot");
		}
	}

	private static void requireSegment(Map<HumanoidJoint, SemanticJointCandidate> joints,
			HumanoidJoint first,
			HumanoidJoint second) {
		SemanticJointCandidate firstCandidate = joints.get(first);
		SemanticJointCandidate secondCandidate = joints.get(second);
		if (firstCandidate == null || secondCandidate == null) {
			throw new IllegalArgumentException("Missing semantic segment endpoint: " + first + " -> " + second);
		}
		if (firstCandidate.bindModelPosition().distanceTo(secondCandidate.bindModelPosition()) <= EPSILON) {
			throw new IllegalArgumentException("Humanoid segment has zero length: "
					+ first
					+ " -> "
					+ second
					+ " ["
					+ firstCandidate.bindModelPosition()
					+ ", "
					+ firstCandidate.origin()
					+ " -> "
					+ secondCandidate.bindModelPosition()
					+ ", "
					+ secondCandidate.origin()
					+ "]");
		}
	}

	/**
	 * Counts joints by origin, with both inferred origins pooled, and averages confidence over
	 * every entry of the map; the empty guard avoids dividing by zero.
	 */
	private static RigQuality deriveQuality(SourceRigSnapshot snapshot,
			Map<HumanoidJoint, SemanticJointCandidate> joints) {
		int source = 0;
		int inferred = 0;
		int virtual = 0;
		float confidenceSum = 0.0F;
		for (SemanticJointCandidate candidate : joints.values()) {
			confidenceSum += candidate.confidence();
			switch (candidate.origin()) {
				case SOURCE -> source++;
				case INFERRED_FROM_HIERARCHY, INFERRED_FROM_GEOMETRY -> inferred++;
				case VIRTUAL -> virtual++;
			}
		}
		float overallConfidence = joints.isEmpty() ? 0.0F : confidenceSum / joints.size();
		boolean asymmetric = isAsymmetric(joints);
		return new RigQuality(
				overallConfidence,
				source,
				inferred,
				virtual,
				asymmetric,
				snapshot.hadNonUniformBindScale()
		);
	}

	/**
	 * Compares upper and lower arm and leg lengths left against right; any one pair over the
	 * threshold makes the rig asymmetric.
	 */
	private static boolean isAsymmetric(Map<HumanoidJoint, SemanticJointCandidate> joints) {
		List<float[]> pairs = new ArrayList<>();
		pairs.add(lengthPair(joints, HumanoidJoint.SHOULDER_LEFT, HumanoidJoint.ELBOW_LEFT, HumanoidJoint.SHOULDER_RIGHT, HumanoidJoint.ELBOW_RIGHT));
		pairs.add(lengthPair(joints, HumanoidJoint.ELBOW_LEFT, HumanoidJoint.WRIST_LEFT, HumanoidJoint.ELBOW_RIGHT, HumanoidJoint.WRIST_RIGHT));
		pairs.add(lengthPair(joints, HumanoidJoint.HIP_LEFT, HumanoidJoint.KNEE_LEFT, HumanoidJoint.HIP_RIGHT, HumanoidJoint.KNEE_RIGHT));
		pairs.add(lengthPair(joints, HumanoidJoint.KNEE_LEFT, HumanoidJoint.ANKLE_LEFT, HumanoidJoint.KNEE_RIGHT, HumanoidJoint.ANKLE_RIGHT));
		for (float[] pair : pairs) {
			if (relativeDifference(pair[0], pair[1]) > ASYMMETRY_THRESHOLD) {
				return true;
			}
		}
		return false;
	}

	private static float[] lengthPair(Map<HumanoidJoint, SemanticJointCandidate> joints,
			HumanoidJoint leftA,
			HumanoidJoint leftB,
			HumanoidJoint rightA,
			HumanoidJoint rightB) {
		return new float[] {
				position(joints, leftA).distanceTo(position(joints, leftB)),
				position(joints, rightA).distanceTo(position(joints, rightB))
		};
	}

	/**
	 * Difference divided by the larger length, e.g. 0.5 vs 0.4 gives 0.2, not above the threshold.
	 * When both are within EPSILON of zero it returns 0 instead of dividing.
	 */
	private static float relativeDifference(float first, float second) {
		float maximum = Math.max(first, second);
		return maximum <= EPSILON ? 0.0F : Math.abs(first - second) / maximum;
	}

	/**
	 * Throws naming the joint when it is absent, so callers need no null checks.
	 */
	private static SkeletonVec3 position(Map<HumanoidJoint, SemanticJointCandidate> joints, HumanoidJoint joint) {
		SemanticJointCandidate candidate = joints.get(joint);
		if (candidate == null) {
			throw new IllegalArgumentException("Missing semantic joint " + joint);
		}
		return candidate.bindModelPosition();
	}

	/**
	 * Static-only utility; not instantiable.
	 */
	private HumanoidSkeletonResolver() {
	}
}
