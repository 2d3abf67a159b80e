/* Stand-in for NeoForge's ServerLifecycleHooks: the running server, set when it starts and cleared when it stops. */
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }

    private ServerLifecycleHooks() {}
}
