/*
 * Stand-in for Minecraft's client (the game is not rebuilt): the local player, the open screen,
 * the chat, and the connection that links this process' one client to its server player.
 */
package net.minecraft.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Gui gui = new Gui();
    public Player player;
    public Screen screen;
    private ClientPacketListener connection;
    private boolean singleplayer;

    public static Minecraft getInstance() { return INSTANCE; }

    public ClientPacketListener getConnection() { return connection; }
    public boolean hasSingleplayerServer() { return singleplayer; }
    public Entity getCameraEntity() { return player; }

    /** Joins a server as the given player; a null listener leaves it. */
    public void setConnection(ClientPacketListener connection, Player player, boolean singleplayer) {
        this.connection = connection;
        this.player = player;
        this.singleplayer = singleplayer;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, 427, 240);
    }
}
