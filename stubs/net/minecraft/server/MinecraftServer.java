/*
 * Stand-in for Minecraft's server (not rebuilt): its levels, players and thread, the PvP flag and
 * a tick that ticks every entity and posts NeoForge's entity and server tick events.
 */
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final List<ServerLevel> levels = new ArrayList<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Thread thread = Thread.currentThread();
    private boolean pvp = true;
    private int tickCount;

    public MinecraftServer(boolean dedicated) {
        levels.add(new ServerLevel(this));
    }

    public ServerLevel overworld() { return levels.get(0); }
    public Iterable<ServerLevel> getAllLevels() { return levels; }
    public PlayerList getPlayerList() { return playerList; }
    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public boolean isPvpAllowed() { return pvp; }
    public void setPvpAllowed(boolean allowed) { pvp = allowed; }
    public int getTickCount() { return tickCount; }

    /** Runs the task now on the server thread; the stand-in has no other thread to queue for. */
    public void execute(Runnable task) { task.run(); }

    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels) {
            for (Entity entity : level.getAllEntities()) {
                if (entity.isRemoved()) continue;
                entity.tickCount++;
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            }
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
