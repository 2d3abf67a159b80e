/*
 * Maps a source rig's node tree onto humanoid joints by matching normalized node names against
 * fixed alias sets and scoring the matches by depth and graph distance. analyze first picks the
 * head, arm and leg roots by name, then picks the body by how well it sits among them. It then
 * runs a fixed series of structural checks that throw IllegalArgumentException when the skeleton
 * does not look like one compact humanoid. For a rig that passes, it records source-backed
 * candidates for the chest, head, shoulders and hips. Elbows, knees, wrists and ankles are
 * searched only inside their own limb's subtree, and wrists and ankles fall back to geometry
 * inference. No state is kept between calls; only the immutable alias sets are shared.
 */
package dev.nire9734.epicfightposture.compat.humanoid.rig;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidJoint;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.JointOrigin;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Every method is static and reads only the immutable alias sets, so the single INSTANCE can be
 * shared and each analyze call builds its result from scratch.
 */
public final class ConservativeHumanoidSemanticAnalyzer implements HumanoidSemanticAnalyzer {
	public static final ConservativeHumanoidSemanticAnalyzer INSTANCE = new ConservativeHumanoidSemanticAnalyzer();
	/**
	 * Graph-distance limits are counted in edges along the path through the lowest common ancestor
	 * and checked by requireCompactHierarchy; a head two edges from the body passes, and one four
	 * edges away fails.
	 */
	private static final int MAX_HEAD_DISTANCE_FROM_BODY = 3;
	private static final int MAX_ARM_DISTANCE_FROM_BODY = 3;
	/**
	 * Legs get one more edge than the head and arms; the same bound also drives the +4/-12 leg
	 * term in the body score.
	 */
	private static final int MAX_LEG_DISTANCE_FROM_BODY = 4;
	/**
	 * Largest allowed difference in absolute tree depth between the left and right member of an
	 * arm pair or a leg pair.
	 */
	private static final int MAX_PAIR_DEPTH_DELTA = 2;
	/**
	 * Fixed confidence for geometry-inferred wrists and ankles, below the 0.82 a prefix or suffix
	 * name match yields and the 1.0 of an exact match.
	 */
	private static final float GEOMETRY_CONFIDENCE = 0.72F;
	/**
	 * Positional tolerance for treating a body candidate as sitting exactly on the midpoint
	 * between the two leg roots.
	 */
	private static final float TORSO_ROOT_COLLAPSE_EPSILON = 0.0001F;

	/**
	 * Alias sets are stored normalized, so spellings that differ only in case or separators, such
	 * as "upper_body" and "upperbody", collapse into one entry.
	 */
	private static final Set<String> BODY = aliases("body", "torso", "chest", "upperbody", "upper_body", "trunk");
	/**
	 * Subset of BODY that earns a torso candidate an extra 8 points; plain "body" is not in it.
	 */
	private static final Set<String> PREFERRED_UPPER_TORSO = aliases("torso", "chest", "upperbody", "upper_body", "trunk");
	private static final Set<String> HEAD = aliases("head", "skull");
	private static final Set<String> RIGHT_ARM = aliases("rightarm", "right_arm", "armright", "arm_right", "rarm", "armr",
			"rightupperarm", "upperarmright", "upper_arm_right");
	private static final Set<String> LEFT_ARM = aliases("leftarm", "left_arm", "armleft", "arm_left", "larm", "arml",
			"leftupperarm", "upperarmleft", "upper_arm_left");
	/**
	 * Names for an optional node between the body and an arm; these are matched exactly after
	 * normalization, not by prefix or suffix.
	 */
	private static final Set<String> RIGHT_SHOULDER_CARRIER = aliases("rightshoulder", "right_shoulder", "shoulderright",
			"shoulder_right", "rshoulder");
	private static final Set<String> LEFT_SHOULDER_CARRIER = aliases("leftshoulder", "left_shoulder", "shoulderleft",
			"shoulder_left", "lshoulder");
	/**
	 * The forearm, hand, lower-leg and foot sets are searched only inside the matching limb's
	 * subtree, so a left-hand name under the right arm is never considered.
	 */
	private static final Set<String> RIGHT_FOREARM = aliases("rightforearm", "right_forearm", "forearmright",
			"forearm_right", "rightlowerarm", "right_lower_arm", "lowerarmright", "lower_arm_right", "rforearm");
	private static final Set<String> LEFT_FOREARM = aliases("leftforearm", "left_forearm", "forearmleft",
			"forearm_left", "leftlowerarm", "left_lower_arm", "lowerarmleft", "lower_arm_left", "lforearm");
	private static final Set<String> RIGHT_HAND = aliases("righthand", "right_hand", "handright", "hand_right", "rhand",
			"handr", "rightwrist", "right_wrist", "wristright", "wrist_right");
	private static final Set<String> LEFT_HAND = aliases("lefthand", "left_hand", "handleft", "hand_left", "lhand",
			"handl", "leftwrist", "left_wrist", "wristleft", "wrist_left");
	private static final Set<String> RIGHT_LEG = aliases("rightleg", "right_leg", "legright", "leg_right", "rleg",
			"rightthigh", "right_thigh", "thighright", "thigh_right");
	private static final Set<String> LEFT_LEG = aliases("leftleg", "left_leg", "legleft", "leg_left", "lleg", "leftthigh",
			"left_thigh", "thighleft", "thigh_left");
	private static final Set<String> RIGHT_LOWER_LEG = aliases("rightlowerleg", "right_lower_leg", "lowerlegright",
			"lower_leg_right", "rightshin", "right_shin", "shinright", "rshin", "rightcalf");
	private static final Set<String> LEFT_LOWER_LEG = aliases("leftlowerleg", "left_lower_leg", "lowerlegleft",
			"lower_leg_left", "leftshin", "left_shin", "shinleft", "lshin", "leftcalf");
	private static final Set<String> RIGHT_FOOT = aliases("rightfoot", "right_foot", "footright", "foot_right", "rfoot",
			"rightankle", "right_ankle", "ankleright", "ankle_right");
	private static final Set<String> LEFT_FOOT = aliases("leftfoot", "left_foot", "footleft", "foot_left", "lfoot",
			"leftankle", "left_ankle", "ankleleft", "ankle_left");

	/**
	 * Order matters: requireDistinct runs first and throws on any null major node, which lets the
	 * later checks call id() on every major node without null tests. Any failed check aborts the
	 * whole analysis instead of returning a partial map.
	 */
	@Override
	public HumanoidSemanticAnalysis analyze(SourceRigSnapshot snapshot) {
		List<NodeCandidate> nodes = candidates(snapshot);
		SourceNodeSnapshot head = findBest(nodes, HEAD);
		SourceNodeSnapshot rightArm = findBest(nodes, RIGHT_ARM);
		SourceNodeSnapshot leftArm = findBest(nodes, LEFT_ARM);
		SourceNodeSnapshot rightLeg = findBest(nodes, RIGHT_LEG);
		SourceNodeSnapshot leftLeg = findBest(nodes, LEFT_LEG);
		// The body is chosen after the limbs because its score depends on their graph distances;
		// it may come back null, and requireDistinct then rejects it.
		SourceNodeSnapshot body = findBestBody(snapshot, nodes, head, rightArm, leftArm, rightLeg, leftLeg);
		requireDistinct(body, head, rightArm, leftArm, rightLeg, leftLeg);
		requireSharedRoot(snapshot, body, head, rightArm, leftArm, rightLeg, leftLeg);
		requireCompactHierarchy(snapshot, body, head, rightArm, leftArm, rightLeg, leftLeg);
		requireIndependentBranches(snapshot, body, head, rightArm, leftArm, rightLeg, leftLeg);
		requireRenderableBranches(snapshot, head, rightArm, leftArm, rightLeg, leftLeg);
		// Null when the arm hangs directly under the body or when no exactly named shoulder sits
		// between them.
		SourceNodeSnapshot rightShoulder = findStructuralShoulderCarrier(snapshot, body, rightArm,
				RIGHT_SHOULDER_CARRIER);
		SourceNodeSnapshot leftShoulder = findStructuralShoulderCarrier(snapshot, body, leftArm,
				LEFT_SHOULDER_CARRIER);
		// Without a carrier, the arm root doubles as the shoulder joint, and its confidence is
		// then measured against the arm names it was found with.
		SourceNodeSnapshot rightShoulderSource = rightShoulder != null ? rightShoulder : rightArm;
		SourceNodeSnapshot leftShoulderSource = leftShoulder != null ? leftShoulder : leftArm;
		Set<String> rightShoulderNames = rightShoulder != null ? RIGHT_SHOULDER_CARRIER : RIGHT_ARM;
		Set<String> leftShoulderNames = leftShoulder != null ? LEFT_SHOULDER_CARRIER : LEFT_ARM;
		EnumMap<HumanoidJoint, SemanticJointCandidate> result = new EnumMap<>(HumanoidJoint.class);
		putSource(result, snapshot, HumanoidJoint.CHEST, body, confidence(body, BODY, true));
		putSource(result, snapshot, HumanoidJoint.HEAD, head, confidence(head, HEAD, false));
		putSource(result, snapshot, HumanoidJoint.SHOULDER_RIGHT, rightShoulderSource,
				confidence(rightShoulderSource, rightShoulderNames, false));
		putSource(result, snapshot, HumanoidJoint.SHOULDER_LEFT, leftShoulderSource,
				confidence(leftShoulderSource, leftShoulderNames, false));
		putSource(result, snapshot, HumanoidJoint.HIP_RIGHT, rightLeg, confidence(rightLeg, RIGHT_LEG, false));
		putSource(result, snapshot, HumanoidJoint.HIP_LEFT, leftLeg, confidence(leftLeg, LEFT_LEG, false));
		// Depth in these searches is relative to the limb root, with 1 for a direct child, so an
		// exact forearm name two levels under the arm scores 100 - 2 = 98.
		SourceNodeSnapshot rightForearm = findDescendantBest(snapshot, rightArm, RIGHT_FOREARM);
		SourceNodeSnapshot leftForearm = findDescendantBest(snapshot, leftArm, LEFT_FOREARM);
		SourceNodeSnapshot rightHand = findDescendantBest(snapshot, rightArm, RIGHT_HAND);
		SourceNodeSnapshot leftHand = findDescendantBest(snapshot, leftArm, LEFT_HAND);
		SourceNodeSnapshot rightLowerLeg = findDescendantBest(snapshot, rightLeg, RIGHT_LOWER_LEG);
		SourceNodeSnapshot leftLowerLeg = findDescendantBest(snapshot, leftLeg, LEFT_LOWER_LEG);
		SourceNodeSnapshot rightFoot = findDescendantBest(snapshot, rightLeg, RIGHT_FOOT);
		SourceNodeSnapshot leftFoot = findDescendantBest(snapshot, leftLeg, LEFT_FOOT);
		// Elbows and knees are optional; if no name matches, the joint is simply left out of the
		// result.
		if (rightForearm != null) {
			putSource(result, snapshot, HumanoidJoint.ELBOW_RIGHT, rightForearm,
					confidence(rightForearm, RIGHT_FOREARM, false));
		}
		if (leftForearm != null) {
			putSource(result, snapshot, HumanoidJoint.ELBOW_LEFT, leftForearm,
					confidence(leftForearm, LEFT_FOREARM, false));
		}
		if (rightLowerLeg != null) {
			putSource(result, snapshot, HumanoidJoint.KNEE_RIGHT, rightLowerLeg,
					confidence(rightLowerLeg, RIGHT_LOWER_LEG, false));
		}
		if (leftLowerLeg != null) {
			putSource(result, snapshot, HumanoidJoint.KNEE_LEFT, leftLowerLeg,
					confidence(leftLowerLeg, LEFT_LOWER_LEG, false));
		}
		// A named hand wins. Otherwise the wrist is inferred from geometry, anchored at the
		// forearm when one was found and at the arm root if not; the same node is also the branch
		// whose geometry is searched.
		if (rightHand != null) {
			putSource(result, snapshot, HumanoidJoint.WRIST_RIGHT, rightHand, confidence(rightHand, RIGHT_HAND, false));
		} else {
			inferTerminalFromGeometry(result, snapshot, HumanoidJoint.WRIST_RIGHT, rightForearm != null ? rightForearm : rightArm,
					rightForearm != null ? rightForearm : rightArm);
		}
		if (leftHand != null) {
			putSource(result, snapshot, HumanoidJoint.WRIST_LEFT, leftHand, confidence(leftHand, LEFT_HAND, false));
		} else {
			inferTerminalFromGeometry(result, snapshot, HumanoidJoint.WRIST_LEFT, leftForearm != null ? leftForearm : leftArm,
					leftForearm != null ? leftForearm : leftArm);
		}
		if (rightFoot != null) {
			putSource(result, snapshot, HumanoidJoint.ANKLE_RIGHT, rightFoot, confidence(rightFoot, RIGHT_FOOT, false));
		} else {
			inferTerminalFromGeometry(result, snapshot, HumanoidJoint.ANKLE_RIGHT, rightLowerLeg != null ? rightLowerLeg : rightLeg,
					rightLowerLeg != null ? rightLowerLeg : rightLeg);
		}
		if (leftFoot != null) {
			putSource(result, snapshot, HumanoidJoint.ANKLE_LEFT, leftFoot, confidence(leftFoot, LEFT_FOOT, false));
		} else {
			inferTerminalFromGeometry(result, snapshot, HumanoidJoint.ANKLE_LEFT, leftLowerLeg != null ? leftLowerLeg : leftLeg,
					leftLowerLeg != null ? leftLowerLeg : leftLeg);
		}
		// Joints not written above, such as missing elbows or knees and wrists or ankles whose
		// inference failed, are absent from the map.
		return new HumanoidSemanticAnalysis(result);
	}

	/**
	 * Records a joint backed by an existing source node, with origin SOURCE and the given
	 * confidence; source must be non-null.
	 */
	private static void putSource(Map<HumanoidJoint, SemanticJointCandidate> result, SourceRigSnapshot snapshot,
			HumanoidJoint joint, SourceNodeSnapshot source, float confidence) {
		result.put(joint, SemanticJointCandidate.fromSource(snapshot, joint, source.id(),
				JointOrigin.SOURCE, confidence));
	}

	/**
	 * Adds a wrist or ankle at the distal centre that HumanoidGeometryInference derives for the
	 * branch under branchRoot, relative to the anchor's bind position. The map is left untouched
	 * when nothing is inferred.
	 */
	private static void inferTerminalFromGeometry(Map<HumanoidJoint, SemanticJointCandidate> result,
			SourceRigSnapshot snapshot, HumanoidJoint joint, SourceNodeSnapshot anchorNode,
			SourceNodeSnapshot branchRoot) {
		SkeletonVec3 anchor = anchorNode.bindModelTransform().position();
		Optional<SkeletonVec3> terminal = HumanoidGeometryInference.inferDistalCenter(snapshot, branchRoot.id(), anchor);
		// Only add a geometry candidate when it moves beyond the anchor joint;
		// a coincident endpoint would describe a collapsed segment.
		if (terminal.isEmpty() || terminal.orElseThrow().distanceTo(anchor) <= 1e-05F) return;
		// The candidate still points back at branchRoot's id, so the inferred point stays tied to
		// its limb.
		result.put(joint, new SemanticJointCandidate(joint, terminal.orElseThrow(),
				Optional.of(branchRoot.id()), JointOrigin.INFERRED_FROM_GEOMETRY, GEOMETRY_CONFIDENCE));
	}

	/**
	 * Pairs every node with its absolute depth and normalized name once, so the scoring loops do
	 * not normalize again for each alias set.
	 */
	private static List<NodeCandidate> candidates(SourceRigSnapshot snapshot) {
		List<NodeCandidate> result = new ArrayList<>(snapshot.nodes().size());
		for (SourceNodeSnapshot node : snapshot.nodes().values())
			result.add(new NodeCandidate(node, snapshot.depth(node.id()), normalize(node.name())));
		return result;
	}

	/**
	 * Unlike findBest, this accepts only nodes with a positive lexical BODY score and adds
	 * structural terms. Example: an exact "torso" at depth 1 with geometry, whose head and arms
	 * are direct children and whose legs are within four edges, scores 100 - 1 + 6 + 8 + 3 × 24 +
	 * 4 + 4 = 193.
	 */
	private static SourceNodeSnapshot findBestBody(SourceRigSnapshot snapshot, List<NodeCandidate> nodes,
			SourceNodeSnapshot head, SourceNodeSnapshot rightArm, SourceNodeSnapshot leftArm,
			SourceNodeSnapshot rightLeg, SourceNodeSnapshot leftLeg) {
		// A torso is scored by its graph distance to the head, arm and leg roots,
		// so both arms-as-children and arms-as-siblings under a common root are
		// accepted; a candidate sitting on the hip midpoint is penalised.
		NodeCandidate best = null;
		// Starting at MIN_VALUE lets a candidate lead even with a negative total; the 70 threshold
		// below still filters it out.
		int bestScore = Integer.MIN_VALUE;
		// Any later equal score marks a tie; a strictly higher score clears it.
		boolean tied = false;
		SkeletonVec3 hipMidpoint = null;
		// The midpoint is known only when both legs were found; otherwise the collapse penalty is
		// skipped.
		if (rightLeg != null && leftLeg != null) {
			hipMidpoint = SkeletonVec3.lerp(rightLeg.bindModelTransform().position(),
					leftLeg.bindModelTransform().position(), 0.5F);
		}
		for (NodeCandidate candidate : nodes) {
			int lexical = score(candidate.normalizedName(), BODY);
			if (lexical <= 0) continue;
			int candidateScore = lexical - candidate.depth();
			if (candidate.node().geometryBounds().isPresent()) candidateScore += 6;
			if (PREFERRED_UPPER_TORSO.contains(candidate.normalizedName())) candidateScore += 8;
			candidateScore += torsoBranchScore(snapshot, candidate.node(), head);
			candidateScore += torsoBranchScore(snapshot, candidate.node(), rightArm);
			candidateScore += torsoBranchScore(snapshot, candidate.node(), leftArm);
			// The -80 outweighs the +8 preferred-name and +6 geometry bonuses together, so a
			// coincident node loses to any otherwise comparable candidate.
			if (hipMidpoint != null && candidate.node().bindModelTransform().position().distanceTo(hipMidpoint) <= TORSO_ROOT_COLLAPSE_EPSILON) {
				candidateScore -= 80;
			}
			candidateScore += lowerBodyReachabilityScore(snapshot, candidate.node(), rightLeg);
			candidateScore += lowerBodyReachabilityScore(snapshot, candidate.node(), leftLeg);
			if (candidateScore > bestScore) {
				bestScore = candidateScore;
				best = candidate;
				tied = false;
			} else if (candidateScore == bestScore) {
				tied = true;
			}
		}
		// A tie at the top score yields null, so two equally scored torsos make the analysis fail
		// instead of picking one.
		return bestScore >= 70 && !tied && best != null ? best.node() : null;
	}

	/**
	 * Rewards a torso that owns the branch. As an ancestor, distance 1 gives 24, distance 3 gives
	 * 12, and 5 or more gives 0. A related non-ancestor gets 8 - 3d, floored at -8; siblings at
	 * distance 2 give 2. Separate trees cost -20, and a null branch adds nothing.
	 */
	private static int torsoBranchScore(SourceRigSnapshot snapshot, SourceNodeSnapshot torso, SourceNodeSnapshot branch) {
		if (torso == null || branch == null) return 0;
		int distance = graphDistance(snapshot, torso.id(), branch.id());
		if (distance < 0) return -20;
		if (snapshot.isAncestor(torso.id(), branch.id())) return Math.max(0, 30 - distance * 6);
		return Math.max(-8, 8 - distance * 3);
	}

	/**
	 * Legs need not sit below the torso: any path of at most four edges earns +4, a longer one
	 * -12, and separate trees -20.
	 */
	private static int lowerBodyReachabilityScore(SourceRigSnapshot snapshot, SourceNodeSnapshot torso, SourceNodeSnapshot leg) {
		if (torso == null || leg == null) return 0;
		int distance = graphDistance(snapshot, torso.id(), leg.id());
		if (distance < 0) return -20;
		// Lower body branches may be deeper than arm branches, but a bounded
		// graph distance still rejects unrelated nodes.
		return distance <= MAX_LEG_DISTANCE_FROM_BODY ? 4 : -12;
	}

	/**
	 * The score is the lexical match minus depth. An exact name therefore clears the 70 threshold
	 * down to depth 30, and a prefix or suffix match (82) down to depth 12. This method is shared
	 * by the top-level search and the descendant searches.
	 */
	private static SourceNodeSnapshot findBest(List<NodeCandidate> nodes, Set<String> names) {
		NodeCandidate best = null; int bestScore = 0; boolean tied = false;
		for (NodeCandidate candidate : nodes) {
			int score = score(candidate.normalizedName(), names) - candidate.depth();
			if (score > bestScore) {
				bestScore = score; best = candidate; tied = false;
			} else if (score > 0 && score == bestScore) {
				tied = true;
			}
		}
		// Require a lexical, not depth-only, match and reject ties so deliberately
		// reordered or ambiguous nodes cannot steal a role from stronger names.
		return bestScore >= 70 && !tied && best != null ? best.node() : null;
	}

	/**
	 * Returns the nearest exactly named shoulder strictly between body and arm, or null. It
	 * requires body to be a true ancestor of arm, so the upward walk is bound to meet body.
	 */
	private static SourceNodeSnapshot findStructuralShoulderCarrier(SourceRigSnapshot snapshot,
			SourceNodeSnapshot body, SourceNodeSnapshot arm, Set<String> shoulderNames) {
		if (body == null || arm == null || !snapshot.isAncestor(body.id(), arm.id())) return null;
		// Walk upward only until leaving the body ancestry. A nearer recognised
		// carrier distinguishes torso -> shoulder -> arm from torso -> arm,
		// without searching outside the humanoid branch.
		for (SourceNodeSnapshot cursor = arm; cursor.parentId().isPresent();) {
			SourceNodeSnapshot parent = snapshot.node(cursor.parentId().orElseThrow());
			if (parent.id().equals(body.id())) return null;
			// Example: torso -> RightShoulder -> RightArm returns RightShoulder, while torso ->
			// Spine2 -> RightArm reaches the torso and returns null.
			if (shoulderNames.contains(normalize(parent.name()))) return parent;
			cursor = parent;
		}
		return null;
	}

	/**
	 * Searches the limb's whole subtree, excluding the limb root itself, with depths counted from
	 * it.
	 */
	private static SourceNodeSnapshot findDescendantBest(SourceRigSnapshot snapshot,
			SourceNodeSnapshot parent, Set<String> names) {
		if (parent == null) return null;
		List<NodeCandidate> descendants = new ArrayList<>();
		collectDescendants(snapshot, parent.id(), 0, descendants);
		return findBest(descendants, names);
	}

	/**
	 * Depth-first recursion in which each child gets depth + 1 relative to the starting node.
	 */
	private static void collectDescendants(SourceRigSnapshot snapshot, String parentId,
			int depth, List<NodeCandidate> output) {
		for (SourceNodeSnapshot child : snapshot.childrenOf(parentId)) {
			output.add(new NodeCandidate(child, depth + 1, normalize(child.name())));
			collectDescendants(snapshot, child.id(), depth + 1, output);
		}
	}

	private static void requireDistinct(SourceNodeSnapshot... nodes) {
		Set<String> ids = new HashSet<>();
		// Rejects a role nobody filled as well as one node winning two roles.
		for (SourceNodeSnapshot node : nodes) if (node == null || !ids.add(node.id())) throw new IllegalArgumentException("Major humanoid nodes are missing, duplicated, or ambiguous");
	}

	/**
	 * Every node must be non-null; this relies on requireDistinct having run first.
	 */
	private static void requireSharedRoot(SourceRigSnapshot snapshot, SourceNodeSnapshot... nodes) {
		String root = null;
		for (SourceNodeSnapshot node : nodes) {
			// The first node's root becomes the reference that every other root must equal.
			String current = rootId(snapshot, node.id());
			if (root == null) root = current;
			else if (!root.equals(current)) throw new IllegalArgumentException("Major humanoid nodes do not share one source skeleton root");
		}
	}

	/**
	 * Distances run from the body through the lowest common ancestor, so arms may be siblings of
	 * the body as well as children. A result of -1 (no shared ancestor) fails just like a path
	 * that is too long.
	 */
	private static void requireCompactHierarchy(SourceRigSnapshot snapshot, SourceNodeSnapshot body,
			SourceNodeSnapshot head, SourceNodeSnapshot rightArm, SourceNodeSnapshot leftArm,
			SourceNodeSnapshot rightLeg, SourceNodeSnapshot leftLeg) {
		int headDistance = graphDistance(snapshot, body.id(), head.id());
		int rightArmDistance = graphDistance(snapshot, body.id(), rightArm.id());
		int leftArmDistance = graphDistance(snapshot, body.id(), leftArm.id());
		int rightLegDistance = graphDistance(snapshot, body.id(), rightLeg.id());
		int leftLegDistance = graphDistance(snapshot, body.id(), leftLeg.id());
		if (headDistance < 0 || headDistance > MAX_HEAD_DISTANCE_FROM_BODY) throw new IllegalArgumentException("Head is too far from the body branch");
		if (rightArmDistance < 0 || leftArmDistance < 0 || rightArmDistance > MAX_ARM_DISTANCE_FROM_BODY || leftArmDistance > MAX_ARM_DISTANCE_FROM_BODY) throw new IllegalArgumentException("Arm branches are too far from the body branch");
		if (rightLegDistance < 0 || leftLegDistance < 0 || rightLegDistance > MAX_LEG_DISTANCE_FROM_BODY || leftLegDistance > MAX_LEG_DISTANCE_FROM_BODY) throw new IllegalArgumentException("Leg branches are too far from the body branch");
		// Uses absolute depths, not body distances: arms at depths 2 and 5 differ by 3 and are
		// rejected.
		if (Math.abs(snapshot.depth(rightArm.id()) - snapshot.depth(leftArm.id())) > MAX_PAIR_DEPTH_DELTA) throw new IllegalArgumentException("Left/right arm hierarchy is strongly asymmetric");
		if (Math.abs(snapshot.depth(rightLeg.id()) - snapshot.depth(leftLeg.id())) > MAX_PAIR_DEPTH_DELTA) throw new IllegalArgumentException("Left/right leg hierarchy is strongly asymmetric");
	}

	/**
	 * Forbids the body from sitting inside any head or limb branch, and forbids any two of the
	 * five branches from nesting in each other in either direction.
	 */
	private static void requireIndependentBranches(SourceRigSnapshot snapshot, SourceNodeSnapshot body,
			SourceNodeSnapshot head, SourceNodeSnapshot rightArm, SourceNodeSnapshot leftArm,
			SourceNodeSnapshot rightLeg, SourceNodeSnapshot leftLeg) {
		SourceNodeSnapshot[] branches = new SourceNodeSnapshot[] {head, rightArm, leftArm, rightLeg, leftLeg};
		for (int i = 0; i < branches.length; i++) {
			if (snapshot.isAncestor(branches[i].id(), body.id())) throw new IllegalArgumentException("Body is nested under a head/arm/leg branch");
			for (int j = i + 1; j < branches.length; j++) if (snapshot.isAncestor(branches[i].id(), branches[j].id()) || snapshot.isAncestor(branches[j].id(), branches[i].id()))
				throw new IllegalArgumentException("A major head/arm/leg node is nested under another major branch");
		}
	}

	/**
	 * Each branch must reach renderable geometry somewhere in its subtree; attachment branches do
	 * not count.
	 */
	private static void requireRenderableBranches(SourceRigSnapshot snapshot, SourceNodeSnapshot head,
			SourceNodeSnapshot rightArm, SourceNodeSnapshot leftArm, SourceNodeSnapshot rightLeg,
			SourceNodeSnapshot leftLeg) {
		if (!hasRenderableGeometry(snapshot, head.id())) throw new IllegalArgumentException("Head branch has no renderable geometry");
		if (!hasRenderableGeometry(snapshot, rightArm.id()) || !hasRenderableGeometry(snapshot, leftArm.id())) throw new IllegalArgumentException("One or both arm branches have no renderable geometry");
		if (!hasRenderableGeometry(snapshot, rightLeg.id()) || !hasRenderableGeometry(snapshot, leftLeg.id())) throw new IllegalArgumentException("One or both leg branches have no renderable geometry");
	}

	private static boolean hasRenderableGeometry(SourceRigSnapshot snapshot, String nodeId) {
		// An attachment branch is excluded as a whole, including any renderable descendants.
		if (HumanoidGeometryInference.isAttachmentBranch(snapshot, nodeId)) return false;
		SourceNodeSnapshot node = snapshot.node(nodeId);
		if (node.renderable()) return true;
		// Otherwise any renderable descendant counts, and the search stops at the first one.
		for (SourceNodeSnapshot child : snapshot.childrenOf(nodeId)) if (hasRenderableGeometry(snapshot, child.id())) return true;
		return false;
	}

	/**
	 * Returns the number of edges on the path between two nodes via their lowest common ancestor:
	 * 0 for the same node and -1 when they share no ancestor. Siblings under one parent give 1 + 1
	 * = 2, and a grandparent and its grandchild give 2.
	 */
	private static int graphDistance(SourceRigSnapshot snapshot, String firstId, String secondId) {
		if (firstId.equals(secondId)) return 0;
		Map<String, Integer> firstAncestors = new HashMap<>();
		String cursor = firstId;
		int distance = 0;
		while (cursor != null) {
			// Records the edge count from firstId to each of its ancestors, with firstId itself at
			// 0.
			firstAncestors.put(cursor, distance++);
			cursor = snapshot.node(cursor).parentId().orElse(null);
		}
		cursor = secondId;
		distance = 0;
		while (cursor != null) {
			Integer firstDistance = firstAncestors.get(cursor);
			// The first ancestor of secondId found in the map is the lowest common one, so the two
			// partial distances add up to the path length.
			if (firstDistance != null) return firstDistance + distance;
			distance++;
			cursor = snapshot.node(cursor).parentId().orElse(null);
		}
		return -1;
	}

	/**
	 * Walks parent links up to the node without a parent and returns its id.
	 */
	private static String rootId(SourceRigSnapshot snapshot, String nodeId) {
		SourceNodeSnapshot cursor = snapshot.node(nodeId);
		while (cursor.parentId().isPresent()) cursor = snapshot.node(cursor.parentId().orElseThrow());
		return cursor.id();
	}

	/**
	 * Turns the name score into a value from 0 to 1: an exact match gives 1.0 and a prefix or
	 * suffix match 0.82. The body gets +20 for having geometry bounds, so an 82 body with bounds
	 * reaches 1.02 and is clamped to 1.0. Depth plays no part here, unlike in selection.
	 */
	private static float confidence(SourceNodeSnapshot node, Set<String> names, boolean body) {
		int value = score(normalize(node.name()), names);
		if (body && node.geometryBounds().isPresent()) value += 20;
		return Math.max(0.0F, Math.min(1.0F, value / 100.0F));
	}

	/**
	 * An exact alias match scores 100, a name that begins or ends with an alias 82, and anything
	 * else 0; the best result across all aliases is kept. For example, "rightarm01" starts with
	 * "rightarm" and scores 82.
	 */
	private static int score(String name, Set<String> names) {
		if (name == null || name.isEmpty()) return 0;
		int best = 0;
		for (String alias : names) {
			if (name.equals(alias)) best = Math.max(best, 100);
			else if (name.startsWith(alias) || name.endsWith(alias)) best = Math.max(best, 82);
		}
		return best;
	}

	/**
	 * Normalizes each alias and returns an unmodifiable set.
	 */
	private static Set<String> aliases(String... values) {
		Set<String> result = new HashSet<>();
		for (String value : values) result.add(normalize(value));
		return Set.copyOf(result);
	}

	/**
	 * Lowercases with the root locale and strips everything except ASCII letters and digits, so
	 * "Right_Arm.L" becomes "rightarml"; null becomes the empty string, which score treats as no
	 * match.
	 */
	private static String normalize(String value) {
		return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	/**
	 * depth is absolute for top-level candidates and relative to the limb root in descendant
	 * searches.
	 */
	private record NodeCandidate(SourceNodeSnapshot node, int depth, String normalizedName) {
	}

	/**
	 * Not instantiable from outside; callers use INSTANCE.
	 */
	private ConservativeHumanoidSemanticAnalyzer() {
	}
}
