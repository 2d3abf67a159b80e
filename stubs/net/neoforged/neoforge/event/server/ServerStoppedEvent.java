/* Stand-in for NeoForge's ServerStoppedEvent. */
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public class ServerStoppedEvent extends Event {
    /**
     * The server argument is dropped, unlike NeoForge's event, which returns it from getServer.
     */
    public ServerStoppedEvent(MinecraftServer server) {}
}
