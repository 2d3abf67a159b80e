/*
 * Pushes the server's settings snapshot to players. The cached local snapshot is invalidated
 * whenever this mod's config spec loads or reloads. A reload also rebroadcasts the snapshot to
 * every online player, and each login receives the settings followed by the server version.
 */
package dev.nire9734.epicfightposture.neoforge.network;

import dev.nire9734.epicfightposture.neoforge.NeoForgePostureConfig;
import dev.nire9734.epicfightposture.neoforge.NeoForgeServerSettings;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class NeoForgeServerSettingsSync {
    private static boolean registered;

    /**
     * The registered flag under synchronized keeps a second call from adding the listeners twice.
     */
    public static synchronized void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        modBus.addListener(NeoForgeServerSettingsSync::onLoading);
        modBus.addListener(NeoForgeServerSettingsSync::onReloading);
        NeoForge.EVENT_BUS.addListener(NeoForgeServerSettingsSync::onLogin);
    }

    private static void onLoading(ModConfigEvent.Loading event) {
        // Config events fire for every config, so only this mod's spec, matched by identity,
        // invalidates the cached settings.
        if (event.getConfig().getSpec() == NeoForgePostureConfig.SPEC) {
            NeoForgeServerSettings.invalidateLocal();
        }
    }

    private static void onReloading(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() != NeoForgePostureConfig.SPEC) return;
        // The cache is invalidated before building the packet, so the broadcast carries the
        // reloaded values. With no running server the reload only clears the cache.
        NeoForgeServerSettings.invalidateLocal();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // execute runs the broadcast on the server's own thread; the packet is built once
            // there and sent to each player.
            server.execute(() -> {
                NeoForgeServerSettingsPayload packet = current();
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    PacketDistributor.sendToPlayer(player, packet);
                }
            });
        }
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, current());
            // The version payload follows the settings, giving the client the server's mod version
            // as soon as it joins.
            PacketDistributor.sendToPlayer(player, NeoForgeServerVersionPayload.current());
        }
    }

    private static NeoForgeServerSettingsPayload current() {
        return new NeoForgeServerSettingsPayload(NeoForgeServerSettings.localSnapshot());
    }

    private NeoForgeServerSettingsSync() {}
}
