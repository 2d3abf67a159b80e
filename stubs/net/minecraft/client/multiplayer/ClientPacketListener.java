/* Stand-in for Minecraft's client connection: in one process it names the server player this client plays as. */
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public record ClientPacketListener(ServerPlayer serverPlayer) {
}
