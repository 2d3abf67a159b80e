/* Stand-in for Combat Evolution's execution HUD: each client tick it finds the target and whether the execution or assassination prompt shows. */
package net.shelmarow.combat_evolution.client.hud.execution;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.shelmarow.combat_evolution.execution.ExecutionHandler;

public final class ExecutionHUD {
    public static LivingEntity target;
    public static boolean showExecution;
    public static boolean showAssassination;

    public static void onPlayerClientTick(Player player) {
        target = ExecutionHandler.getEntityLookedAt(player, ExecutionHandler.LOOK_RANGE);
        showExecution = target != null && ExecutionHandler.targetIsInRange(player, target, 0.0D, ExecutionHandler.EXECUTION_RANGE, 60.0D);
        showAssassination = target != null && ExecutionHandler.isBehindTarget(player, target, ExecutionHandler.ASSASSINATION_RANGE);
    }

    private ExecutionHUD() {}
}
