/*
 * Client event hooks for the posture mod. Joining a world triggers recovery of automatic
 * compatibility registrations, and logging out drops all per-server client state. On each client
 * tick, a pending server-version mismatch is posted to chat once a player exists, and the handler
 * returns after a single check when nothing is pending.
 */
package dev.nire9734.epicfightposture.neoforge.client;

import dev.nire9734.epicfightposture.client.ClientPostureStore;
import dev.nire9734.epicfightposture.client.ServerVersionNotice;
import dev.nire9734.epicfightposture.neoforge.NeoForgeServerSettings;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeAutoCompatibility;
import dev.nire9734.epicfightposture.neoforge.network.NeoForgeServerVersionPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "epicfight_posture_integration", value = Dist.CLIENT)
public final class NeoForgePostureClientEvents {

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        NeoForgeAutoCompatibility.recoverClientRegistrationsOnWorldJoin();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout keeps posture values, the remote settings snapshot and a pending
        // version notice from carrying over to the next server.
        ClientPostureStore.clear();
        NeoForgeServerSettings.clearRemoteSnapshot();
        ServerVersionNotice.clear();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!ServerVersionNotice.hasPending()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Returning before takeMismatch leaves the notice untouched, so it is handled on a later
        // tick once a player exists.
        if (minecraft.player == null) {
            return;
        }
        String local = NeoForgeServerVersionPayload.localModVersion();
        // takeMismatch is given the local version, and a null result means no message is posted.
        String server = ServerVersionNotice.takeMismatch(local);
        if (server != null) {
            minecraft.gui.getChat().addMessage(Component.translatable(
                    "epicfight_posture_integration.server_version_mismatch", server, local)
                    .withStyle(ChatFormatting.YELLOW));
        }
    }

    private NeoForgePostureClientEvents() {
    }
}
