/*
 * A server-to-client packet holding a single nonce that encode writes and decode reads back.
 * handle passes the nonce to HumanoidDiscoveryClientBridge.handle as queued work.
 */
package dev.nire9734.epicfightposture.network;

import dev.nire9734.epicfightposture.compat.humanoid.HumanoidDiscoveryClientBridge;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries one request nonce from the server to a client so the client's discovery answer can be
 * matched to this request.
 */
public final class HumanoidDiscoveryRequestPacket {
    private final UUID nonce;

    public HumanoidDiscoveryRequestPacket(UUID nonce) {
        this.nonce = nonce;
    }

    public static void encode(HumanoidDiscoveryRequestPacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.nonce);
    }

    public static HumanoidDiscoveryRequestPacket decode(FriendlyByteBuf buf) {
        return new HumanoidDiscoveryRequestPacket(buf.m_130259_());
    }

    public static void handle(HumanoidDiscoveryRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork moves the bridge call onto the game thread. The packet is marked handled
        // straight away, before that queued work has run.
        context.enqueueWork(() -> HumanoidDiscoveryClientBridge.handle(packet.nonce));
        context.setPacketHandled(true);
    }
}
