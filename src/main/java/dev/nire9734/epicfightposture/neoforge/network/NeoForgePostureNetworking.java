/*
 * Registers every custom payload this mod exchanges and routes each one to its handler. On the
 * client, the server version, per-entity posture state, server settings and renderer scan requests
 * are handled. On the server, renderer scan reports and rescan requests from players are handled.
 * This class holds no state and only connects the payload types to handlers in other classes.
 */
package dev.nire9734.epicfightposture.neoforge.network;

import dev.nire9734.epicfightposture.NetworkProtocol;
import dev.nire9734.epicfightposture.client.ClientPostureStore;
import dev.nire9734.epicfightposture.client.ServerVersionNotice;
import dev.nire9734.epicfightposture.neoforge.NeoForgeServerSettings;
import dev.nire9734.epicfightposture.neoforge.client.NeoForgeRendererDiscoveryClient;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeAutoCompatibility;
import dev.nire9734.epicfightposture.neoforge.discovery.NeoForgeRendererDiscoveryServer;
import dev.nire9734.epicfightposture.neoforge.discovery.NeoForgeRendererRescanRequest;
import dev.nire9734.epicfightposture.neoforge.discovery.NeoForgeRendererScanReport;
import dev.nire9734.epicfightposture.neoforge.discovery.NeoForgeRendererScanRequest;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NeoForgePostureNetworking {
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under this single version string.
        PayloadRegistrar registrar = event.registrar(NetworkProtocol.VERSION);
        registrar.playToClient(
                NeoForgeServerVersionPayload.TYPE,
                NeoForgeServerVersionPayload.STREAM_CODEC,
                (payload, context) -> ServerVersionNotice.receive(payload.version())
        );
        registrar.playToClient(
                PostureStatePayload.TYPE,
                PostureStatePayload.STREAM_CODEC,
                NeoForgePostureNetworking::receiveOnClient
        );
        registrar.playToClient(
                NeoForgeServerSettingsPayload.TYPE,
                NeoForgeServerSettingsPayload.STREAM_CODEC,
                NeoForgePostureNetworking::receiveSettingsOnClient
        );
        // A scan request carries a nonce that the client hands back through replyToServer, so the
        // server can match the reply to its request.
        registrar.playToClient(
                NeoForgeRendererScanRequest.TYPE,
                NeoForgeRendererScanRequest.STREAM_CODEC,
                (payload, context) -> NeoForgeRendererDiscoveryClient.replyToServer(payload.nonce())
        );
        registrar.playToServer(
                NeoForgeRendererScanReport.TYPE,
                NeoForgeRendererScanReport.STREAM_CODEC,
                (payload, context) -> {
                    // For server-bound payloads the context player is the sender; anything that is
                    // not a ServerPlayer is dropped without a reply.
                    Player sender = context.player();
                    if (sender instanceof ServerPlayer player) {
                        NeoForgeRendererDiscoveryServer.acceptReport(player, payload);
                    }
                }
        );
        // A rescan request carries no data of its own and only names the player whose renderers
        // should be scanned again.
        registrar.playToServer(
                NeoForgeRendererRescanRequest.TYPE,
                NeoForgeRendererRescanRequest.STREAM_CODEC,
                (payload, context) -> {
                    Player sender = context.player();
                    if (sender instanceof ServerPlayer player) {
                        NeoForgeRendererDiscoveryServer.requestReloadScan(player);
                    }
                }
        );
    }

    /**
     * The server snapshot is stored before recoverClientRegistrationsOnWorldJoin runs, so that
     * step sees the server's settings and not the local ones.
     */
    private static void receiveSettingsOnClient(NeoForgeServerSettingsPayload payload, IPayloadContext context) {
        NeoForgeServerSettings.applyRemoteSnapshot(payload.snapshot());
        NeoForgeAutoCompatibility.recoverClientRegistrationsOnWorldJoin();
    }

    /**
     * The present flag selects the branch: true stores the current, max and broken values, and
     * false removes the entry by entity id and UUID. On removal the numbers are ignored, which is
     * why removeNow in NeoForgePostureSync can resend the last snapshot with present set to false.
     */
    private static void receiveOnClient(PostureStatePayload payload, IPayloadContext context) {
        if (payload.present()) {
            ClientPostureStore.update(payload.entityId(), payload.uuid(), payload.current(), payload.max(), payload.broken());
        } else {
            ClientPostureStore.remove(payload.entityId(), payload.uuid());
        }
    }

    /**
     * Holds only static registration logic, so it is never instantiated.
     */
    private NeoForgePostureNetworking() {
    }
}
