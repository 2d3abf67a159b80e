/* Stand-in for Minecraft's ServerPlayer: a connected player with a permission level, the entities it tracks and the chat lines it was sent. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final List<Component> messages = new ArrayList<>();
    private int permissionLevel;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { permissionLevel = level; }

    public void sendSystemMessage(Component message) { messages.add(message); }
    public List<Component> receivedMessages() { return messages; }
}
