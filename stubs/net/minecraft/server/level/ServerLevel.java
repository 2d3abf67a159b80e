/*
 * Stand-in for Minecraft's ServerLevel: a server-side level of one server. Every player in the
 * level tracks every entity in it: a player added starts tracking the others, and an entity added
 * is tracked by the players already there, each with NeoForge's StartTracking event.
 */
package net.minecraft.server.level;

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
            if (entity instanceof ServerPlayer player) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, other));
            if (other instanceof ServerPlayer player) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
        }
        return true;
    }
}
