/*
 * Stand-in for Minecraft's ServerLevel: a server-side level of one server. Every player in the
 * level tracks every entity in it: a player added starts tracking the others, and an entity added
 * is tracked by the players already there, each with NeoForge's StartTracking event. The entities
 * that the client's server player tracks are also in the client's level (the one process has one
 * client): they join it when tracked and leave it when removed here.
 */
package net.minecraft.server.level;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        for (Entity other : getAllEntities()) {
            if (other == entity) continue;
            if (entity instanceof ServerPlayer player) startTracking(player, other);
            if (other instanceof ServerPlayer player) startTracking(player, entity);
        }
        return true;
    }

    @Override
    public void removeEntity(Entity entity) {
        super.removeEntity(entity);
        Level client = Minecraft.getInstance().level;
        if (client != null) client.removeEntity(entity);
    }

    private static void startTracking(ServerPlayer player, Entity target) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, target));
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null && connection.serverPlayer() == player && Minecraft.getInstance().level != null) {
            Minecraft.getInstance().level.addFreshEntity(target);
        }
    }
}
