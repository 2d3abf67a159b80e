/*
 * Stand-in for Minecraft's client (the game is not rebuilt): the local player and its level, the
 * open screen, the chat, and the connection that links this process' one client to its server
 * player. Joining and leaving post NeoForge's LoggingIn and LoggingOut, as the game does.
 */
package net.minecraft.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Gui gui = new Gui();
    public Player player;
    public Level level;
    public Screen screen;
    private ClientPacketListener connection;
    private boolean singleplayer;

    public static Minecraft getInstance() { return INSTANCE; }

    public ClientPacketListener getConnection() { return connection; }
    public boolean hasSingleplayerServer() { return singleplayer; }
    public Entity getCameraEntity() { return player; }
    public boolean shouldEntityAppearGlowing(Entity entity) { return entity.isCurrentlyGlowing(); }

    /** Joins a server as the given player, whose level becomes the client's level; a null listener leaves it. */
    public void setConnection(ClientPacketListener connection, Player player, boolean singleplayer) {
        if (this.connection != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        this.connection = connection;
        this.player = connection == null ? null : player;
        this.level = this.player == null ? null : this.player.level();
        this.singleplayer = singleplayer;
        if (connection != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, 427, 240);
    }
}
