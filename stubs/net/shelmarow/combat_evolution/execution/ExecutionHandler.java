/* Stand-in for Combat Evolution's ExecutionHandler: which targets are being executed, and whether an animation is a target's guard break. */
package net.shelmarow.combat_evolution.execution;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.StunType;

public final class ExecutionHandler {
    private static final Map<LivingEntity, LivingEntity> EXECUTING = new ConcurrentHashMap<>();

    /** Whether the target is being executed; the first argument is the entity asking. */
    public static boolean isExecutingTarget(LivingEntity entity, LivingEntity target) {
        return target != null && EXECUTING.containsKey(target);
    }

    public static void startExecution(LivingEntity executor, LivingEntity target) { EXECUTING.put(target, executor); }
    public static void endExecution(LivingEntity target) { EXECUTING.remove(target); }

    /** The animation is the target's neutralize (guard break) animation. */
    public static boolean isTargetGuardBreak(AssetAccessor<? extends StaticAnimation> animation, LivingEntityPatch<?> patch) {
        AssetAccessor<? extends StaticAnimation> neutralize = patch.getHitAnimation(StunType.NEUTRALIZE);
        return animation != null && neutralize != null && Objects.equals(animation.registryName(), neutralize.registryName());
    }

    private ExecutionHandler() {}
}
