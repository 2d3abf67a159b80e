/* Stand-in for NeoForge's ClientPlayerNetworkEvent: the local player joining or leaving a server, posted by the Minecraft stand-in. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
