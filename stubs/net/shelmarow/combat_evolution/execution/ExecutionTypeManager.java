/* Stand-in for Combat Evolution's execution types: the executor's and the victim's animations, placement and length. */
package net.shelmarow.combat_evolution.execution;

import net.minecraft.world.phys.Vec3;
import net.shelmarow.combat_evolution.gameassets.animation.ExecutionHitAnimation;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;

public final class ExecutionTypeManager {
    public record Type(AnimationManager.AnimationAccessor<? extends StaticAnimation> executionAnimation,
                       AnimationManager.AnimationAccessor<? extends ExecutionHitAnimation> executedAnimation,
                       Vec3 offset, float rotationOffset, int totalTick) {
    }

    private ExecutionTypeManager() {}
}
