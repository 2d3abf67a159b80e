/*
 * Declares an empty payload identified by TYPE; the codec writes no bytes and builds a fresh
 * instance on read, so the packet's arrival is the whole message.
 */
package dev.nire9734.epicfightposture.neoforge.discovery;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer rescan request; the payload carries no data.
 */
public record NeoForgeRendererRescanRequest() implements CustomPacketPayload {
    public static final Type<NeoForgeRendererRescanRequest> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("epicfight_posture_integration", "renderer_rescan_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NeoForgeRendererRescanRequest> STREAM_CODEC =
            StreamCodec.of((b, p) -> { }, b -> new NeoForgeRendererRescanRequest());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
