/* Stand-in for NeoForge's ServerStartedEvent. */
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public class ServerStartedEvent extends Event {
    /**
     * The server argument is dropped, unlike NeoForge's event, which returns it from getServer.
     */
    public ServerStartedEvent(MinecraftServer server) {}
}
