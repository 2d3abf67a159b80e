/* Stand-in for Epic Fight's patch of the client's own player. */
package yesman.epicfight.client.world.capabilites.entitypatch.player;

import net.minecraft.world.entity.player.Player;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class LocalPlayerPatch extends PlayerPatch<Player> {
    public LocalPlayerPatch(Player player) {
        super(player);
    }
}
