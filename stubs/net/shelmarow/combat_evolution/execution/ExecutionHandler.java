/*
 * Stand-in for Combat Evolution's ExecutionHandler: finds the target a player aims at, checks
 * execution and assassination range, starts executions (posting OnExecutionStartEvent, which a
 * listener may cancel) and tracks which targets are being executed. Ranges are distances; the
 * stand-in has no view direction, so the nearest living entity in range is the one looked at.
 */
package net.shelmarow.combat_evolution.execution;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.shelmarow.combat_evolution.ai.iml.CustomExecuteEntity;
import net.shelmarow.combat_evolution.api.event.OnExecutionStartEvent;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.StunType;

public final class ExecutionHandler {
    public static final double LOOK_RANGE = 4.0D;
    public static final double EXECUTION_RANGE = 2.0D;
    public static final double ASSASSINATION_RANGE = 1.5D;
    private static final ExecutionTypeManager.Type DEFAULT_TYPE = new ExecutionTypeManager.Type(
            Animations.BIPED_HIT_LONG, null, Vec3.ZERO, 0.0F, 60);
    private static final Map<LivingEntity, LivingEntity> EXECUTING = new ConcurrentHashMap<>();

    /** Whether the target is being executed; the first argument is the entity asking. */
    public static boolean isExecutingTarget(LivingEntity entity, LivingEntity target) {
        return target != null && EXECUTING.containsKey(target);
    }

    public static void endExecution(LivingEntity target) { EXECUTING.remove(target); }

    /** The animation is the target's neutralize (guard break) animation. */
    public static boolean isTargetGuardBreak(AssetAccessor<? extends StaticAnimation> animation, LivingEntityPatch<?> patch) {
        AssetAccessor<? extends StaticAnimation> neutralize = patch.getHitAnimation(StunType.NEUTRALIZE);
        return animation != null && neutralize != null && Objects.equals(animation.registryName(), neutralize.registryName());
    }

    /** Whether Combat Evolution can execute the target at all: a humanoid, or a patch with its own execution. */
    public static boolean isTargetSupported(LivingEntityPatch<?> executor, LivingEntityPatch<?> target) {
        return target != null && (target.getArmature() instanceof HumanoidArmature || target instanceof CustomExecuteEntity);
    }

    public static LivingEntity getEntityLookedAt(Player player, double range) {
        LivingEntity nearest = null;
        for (Entity entity : player.level().getAllEntities()) {
            if (entity != player && entity instanceof LivingEntity living && living.isAlive() && player.distanceTo(living) <= range
                    && (nearest == null || player.distanceTo(living) < player.distanceTo(nearest))) {
                nearest = living;
            }
        }
        return nearest;
    }

    public static boolean targetIsInRange(LivingEntity player, LivingEntity target, double minRange, double maxRange, double angle) {
        double distance = player.distanceTo(target);
        return distance >= minRange && distance <= maxRange;
    }

    public static boolean isBehindTarget(LivingEntity executor, LivingEntity target, double range) {
        return executor.distanceTo(target) <= range;
    }

    /** A target can be executed while it plays its guard break, unless its patch decides otherwise. */
    public static boolean canExecute(LivingEntity executor, LivingEntityPatch<?> executorPatch,
                                     LivingEntity target, LivingEntityPatch<?> targetPatch) {
        if (targetPatch == null || isExecutingTarget(executor, target)) return false;
        if (targetPatch instanceof CustomExecuteEntity custom && !custom.canBeExecuted(executorPatch)) return false;
        AnimationPlayer player = targetPatch.getAnimator().getPlayerFor(null);
        return isTargetGuardBreak(player.getRealAnimation(), targetPatch);
    }

    public static boolean tryExecute(Player player) {
        LivingEntity target = getEntityLookedAt(player, LOOK_RANGE);
        if (target == null || !targetIsInRange(player, target, 0.0D, EXECUTION_RANGE, 60.0D)) return false;
        LivingEntityPatch<?> executorPatch = EpicFightCapabilities.getEntityPatch(player, LivingEntityPatch.class);
        LivingEntityPatch<?> targetPatch = EpicFightCapabilities.getEntityPatch(target, LivingEntityPatch.class);
        if (!canExecute(player, executorPatch, target, targetPatch)) return false;
        ExecutionTypeManager.Type type = targetPatch instanceof CustomExecuteEntity custom
                && custom.canUseCustomType(executorPatch, DEFAULT_TYPE) ? custom.getExecutionType(executorPatch, DEFAULT_TYPE) : DEFAULT_TYPE;
        return start(player, executorPatch, target, targetPatch, type);
    }

    public static boolean tryAssassinate(Player player) {
        LivingEntity target = getEntityLookedAt(player, LOOK_RANGE);
        if (target == null || !isBehindTarget(player, target, ASSASSINATION_RANGE)) return false;
        LivingEntityPatch<?> executorPatch = EpicFightCapabilities.getEntityPatch(player, LivingEntityPatch.class);
        LivingEntityPatch<?> targetPatch = EpicFightCapabilities.getEntityPatch(target, LivingEntityPatch.class);
        if (targetPatch == null || isExecutingTarget(player, target)
                || targetPatch instanceof CustomExecuteEntity custom && !custom.canBeAssassinate(executorPatch, targetPatch)) {
            return false;
        }
        return start(player, executorPatch, target, targetPatch, DEFAULT_TYPE);
    }

    public static boolean canPlayerAssassinate(Player player, LivingEntity target) {
        return target != null && isBehindTarget(player, target, ASSASSINATION_RANGE);
    }

    private static boolean start(Player player, LivingEntityPatch<?> executorPatch, LivingEntity target,
                                 LivingEntityPatch<?> targetPatch, ExecutionTypeManager.Type type) {
        if (NeoForge.EVENT_BUS.post(new OnExecutionStartEvent(executorPatch, targetPatch)).isCanceled()) return false;
        EXECUTING.put(target, player);
        if (type.executedAnimation() != null) targetPatch.getAnimator().playAnimation(type.executedAnimation(), 0.0F);
        return true;
    }

    private ExecutionHandler() {}
}
