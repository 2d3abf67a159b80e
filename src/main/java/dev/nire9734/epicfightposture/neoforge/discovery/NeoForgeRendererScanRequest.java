/*
 * Payload the server sends to an operator client to ask for a renderer scan report. Its only field
 * is the session nonce, which each report chunk carries back so the server can match it to a
 * pending session.
 */
package dev.nire9734.epicfightposture.neoforge.discovery;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -&gt; operator-client request for a renderer discovery report, identified by a session nonce.
 */
public record NeoForgeRendererScanRequest(UUID nonce) implements CustomPacketPayload {
    public static final Type<NeoForgeRendererScanRequest> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("epicfight_posture_integration", "renderer_scan_request"));

    /**
     * Writes only the UUID, and decode reads it back the same way.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NeoForgeRendererScanRequest> STREAM_CODEC =
            StreamCodec.of((buffer, packet) -> buffer.writeUUID(packet.nonce()),
                    buffer -> new NeoForgeRendererScanRequest(buffer.readUUID()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
