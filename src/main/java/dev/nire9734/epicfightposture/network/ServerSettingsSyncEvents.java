/*
 * A Forge event listener for player login. When the logged-in entity is a ServerPlayer, it builds
 * a settings packet from the current local snapshot and sends it to that player through
 * BridgeNetwork.
 */
package dev.nire9734.epicfightposture.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sends the server's current settings snapshot to each player when they log in.
 */
@Mod.EventBusSubscriber(modid = "epicfight_posture_integration", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ServerSettingsSyncEvents {

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            BridgeNetwork.sendPlayer(player, ServerSettingsSyncPacket.current());
        }
    }

    /**
     * Private constructor, because the class is used only through its static listener.
     */
    private ServerSettingsSyncEvents() {
    }
}
