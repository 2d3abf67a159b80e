/* Stand-in for Epic Fight's server-side player patch. */
package yesman.epicfight.world.capabilities.entitypatch.player;

import net.minecraft.server.level.ServerPlayer;

public class ServerPlayerPatch extends PlayerPatch<ServerPlayer> {
    public ServerPlayerPatch(ServerPlayer player) {
        super(player);
    }
}
