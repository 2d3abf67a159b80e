/* Stand-in for FML's EffectiveSide: the server side on a dedicated server or on the running server's thread, the client side elsewhere. */
package net.neoforged.fml.util.thread;

import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class EffectiveSide {
    public static LogicalSide get() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return FMLEnvironment.dist == Dist.DEDICATED_SERVER || (server != null && server.isSameThread())
                ? LogicalSide.SERVER : LogicalSide.CLIENT;
    }

    private EffectiveSide() {}
}
