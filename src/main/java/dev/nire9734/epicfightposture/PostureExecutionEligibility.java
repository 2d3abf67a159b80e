/*
 * Decides whether an entity's Epic Fight patch can carry an execution, returning a status with a
 * reason. evaluate applies caller-supplied exclusions first. inspect then checks the neutralize
 * animation, the armature and the animator in that order, stopping at the first failure. PENDING
 * marks readiness failures, such as an uninitialized patch or a missing animator or player;
 * UNSUPPORTED marks content failures. Library calls are wrapped so that a runtime exception or
 * linkage error becomes a failing result rather than propagating.
 */
package dev.nire9734.epicfightposture;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import net.shelmarow.combat_evolution.execution.ExecutionHandler;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.model.armature.SpiderArmature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.StunType;

/**
 * Execution eligibility checks based on a target's Epic Fight patch.
 */
public final class PostureExecutionEligibility {
    public enum Status { SUPPORTED, UNSUPPORTED, PENDING }

    public enum Reason {
        READY,
        TARGET_NOT_ALIVE,
        PLAYER_EXCLUDED,
        ENTITY_BLACKLISTED,
        CE_OWNED_PATCH,
        SPIDER_EXECUTION_UNAVAILABLE,
        MISSING_PATCH,
        PATCH_NOT_INITIALIZED,
        MISSING_NEUTRALIZE,
        INVALID_NEUTRALIZE_ANIMATION,
        SHARED_STUN_ANIMATION,
        INCOMPATIBLE_ARMATURE,
        INVALID_ARMATURE_STRUCTURE,
        ANIMATOR_NOT_READY,
        ANIMATION_PLAYER_NOT_READY
    }

    /**
     * supported() is true only for SUPPORTED, so a PENDING result also counts as not supported.
     */
    public record Result(Status status, Reason reason) {
        public boolean supported() {
            return status == Status.SUPPORTED;
        }
    }

    /**
     * Shared instance, since a success result carries no per-call data.
     */
    private static final Result READY = new Result(Status.SUPPORTED, Reason.READY);

    public static Result evaluate(
            LivingEntityPatch<?> patch,
            boolean initialized,
            boolean customExecutionTypeAvailable,
            Reason baseExclusion,
            boolean executionPoseCompatible
    ) {
        // A caller-supplied exclusion wins, and its reason is passed through unchanged.
        if (baseExclusion != null) {
            return unsupported(baseExclusion);
        }
        if (!executionPoseCompatible) {
            return unsupported(Reason.SPIDER_EXECUTION_UNAVAILABLE);
        }
        return inspect(patch, initialized, customExecutionTypeAvailable);
    }

    public static Result inspect(
            LivingEntityPatch<?> patch,
            boolean initialized,
            boolean customExecutionTypeAvailable
    ) {
        if (patch == null) {
            return unsupported(Reason.MISSING_PATCH);
        }
        if (!initialized) {
            return pending(Reason.PATCH_NOT_INITIALIZED);
        }

        // Neutralize must exist, be valid, and differ from both the short and long stun animations
        // by registry name. Any exception here is reported as MISSING_NEUTRALIZE.
        try {
            AssetAccessor<? extends StaticAnimation> neutralize =
                    patch.getHitAnimation(StunType.NEUTRALIZE);
            if (!available(neutralize)) {
                return unsupported(Reason.MISSING_NEUTRALIZE);
            }
            if (neutralize.get().isInvalid()) {
                return unsupported(Reason.INVALID_NEUTRALIZE_ANIMATION);
            }
            if (sameAnimation(neutralize, patch.getHitAnimation(StunType.SHORT))
                    || sameAnimation(neutralize, patch.getHitAnimation(StunType.LONG))) {
                return unsupported(Reason.SHARED_STUN_ANIMATION);
            }
        } catch (RuntimeException | LinkageError ignored) {
            return unsupported(Reason.MISSING_NEUTRALIZE);
        }

        Armature armature;
        try {
            armature = patch.getArmature();
        } catch (RuntimeException | LinkageError ignored) {
            return unsupported(Reason.INCOMPATIBLE_ARMATURE);
        }

        // Non-humanoid armatures need a custom execution type.
        if (!(armature instanceof HumanoidArmature)
                && !customExecutionTypeAvailable) {
            return unsupported(Reason.INCOMPATIBLE_ARMATURE);
        }

        // Joint structure is validated only for humanoid and spider armatures. Other armatures
        // that passed the custom-execution check skip it.
        if ((armature instanceof HumanoidArmature || armature instanceof SpiderArmature)
                && !validJointHierarchy(armature.rootJoint, armature.getJointNumber())) {
            return unsupported(Reason.INVALID_ARMATURE_STRUCTURE);
        }

        try {
            Animator animator = patch.getAnimator();
            if (animator == null) {
                return pending(Reason.ANIMATOR_NOT_READY);
            }
            // Asking for the player is used as a readiness probe; a null result is pending, not
            // unsupported.
            if (animator.getPlayerFor(null) == null) {
                return pending(Reason.ANIMATION_PLAYER_NOT_READY);
            }
        } catch (RuntimeException | LinkageError ignored) {
            return pending(Reason.ANIMATOR_NOT_READY);
        }

        return READY;
    }

    /** Whether the current animation is Combat Evolution's guard-break for this target. */
    public static boolean isGuardBreakActive(LivingEntityPatch<?> patch) {
        if (patch == null) return false;
        try {
            AnimationPlayer player = patch.getAnimator().getPlayerFor(null);
            return player != null
                    && ExecutionHandler.isTargetGuardBreak(player.getRealAnimation(), patch);
        } catch (RuntimeException | LinkageError failure) {
            // A failure is reported through HookGuard and treated as no guard-break active.
            HookGuard.report("mob guard-break detection", failure);
            return false;
        }
    }

    /**
     * Whether the patch has a valid Neutralize animation distinct from its
     * short and long stun animations.
     */
    public static boolean hasDistinctNeutralize(LivingEntityPatch<?> patch) {
        if (patch == null) return false;
        try {
            AssetAccessor<? extends StaticAnimation> neutralize =
                    patch.getHitAnimation(StunType.NEUTRALIZE);
            // Runs the same checks as inspect's animation block, collapsed to a boolean.
            return available(neutralize)
                    && !neutralize.get().isInvalid()
                    && !sameAnimation(neutralize, patch.getHitAnimation(StunType.SHORT))
                    && !sameAnimation(neutralize, patch.getHitAnimation(StunType.LONG));
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Does a depth-first walk with an explicit stack. It rejects revisited joints (identity),
     * duplicate ids, ids outside 0 to declaredJointCount-1, more joints than declared, non-finite
     * local transforms, and null child lists or children. For example, with 3 declared joints, a
     * child with id 3 fails. Fewer joints than declared still passes.
     */
    static boolean validJointHierarchy(Joint root, int declaredJointCount) {
        if (root == null || declaredJointCount <= 0) {
            return false;
        }

        IdentityHashMap<Joint, Boolean> visited = new IdentityHashMap<>();
        Set<Integer> ids = new HashSet<>();
        ArrayDeque<Joint> pending = new ArrayDeque<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            Joint current = pending.removeLast();
            if (visited.put(current, Boolean.TRUE) != null || !ids.add(current.getId())
                    || current.getId() < 0 || current.getId() >= declaredJointCount
                    || visited.size() > declaredJointCount
                    || !finite(current.getLocalTransform())) {
                return false;
            }
            if (current.getSubJoints() == null) {
                return false;
            }
            for (Joint child : current.getSubJoints()) {
                if (child == null) return false;
                pending.add(child);
            }
        }
        return !ids.isEmpty();
    }

    private static boolean finite(OpenMatrix4f matrix) {
        return matrix != null
                && Float.isFinite(matrix.m00) && Float.isFinite(matrix.m01)
                && Float.isFinite(matrix.m02) && Float.isFinite(matrix.m03)
                && Float.isFinite(matrix.m10) && Float.isFinite(matrix.m11)
                && Float.isFinite(matrix.m12) && Float.isFinite(matrix.m13)
                && Float.isFinite(matrix.m20) && Float.isFinite(matrix.m21)
                && Float.isFinite(matrix.m22) && Float.isFinite(matrix.m23)
                && Float.isFinite(matrix.m30) && Float.isFinite(matrix.m31)
                && Float.isFinite(matrix.m32) && Float.isFinite(matrix.m33);
    }

    private static boolean available(AssetAccessor<? extends StaticAnimation> animation) {
        return animation != null && !animation.isEmpty();
    }

    /**
     * Two accessors match if they are the same reference or have equal non-null registry names. A
     * null name on the first accessor never matches.
     */
    private static boolean sameAnimation(
            AssetAccessor<? extends StaticAnimation> first,
            AssetAccessor<? extends StaticAnimation> second
    ) {
        if (first == second) return true;
        if (first == null || second == null) return false;
        try {
            return first.registryName() != null
                    && first.registryName().equals(second.registryName());
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static Result unsupported(Reason reason) {
        return new Result(Status.UNSUPPORTED, reason);
    }

    private static Result pending(Reason reason) {
        return new Result(Status.PENDING, reason);
    }

    private PostureExecutionEligibility() {
    }
}
