/* Stand-in for Combat Evolution's key handler: the execution key picks the target the player looks at. */
package net.shelmarow.combat_evolution.key;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.shelmarow.combat_evolution.execution.ExecutionHandler;

public final class CEKeyHandler {
    public static LivingEntity lastTarget;

    public static void onKeyInput(Player player) {
        lastTarget = ExecutionHandler.getEntityLookedAt(player, ExecutionHandler.LOOK_RANGE);
    }

    private CEKeyHandler() {}
}
