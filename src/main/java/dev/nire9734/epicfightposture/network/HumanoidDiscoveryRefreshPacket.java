/*
 * An empty message whose arrival asks HumanoidDiscoveryServer to rerun its reload scan for the
 * sender. Encoding writes nothing and decoding always builds a fresh instance, so the packet type
 * alone carries the request.
 */
package dev.nire9734.epicfightposture.network;

import dev.nire9734.epicfightposture.compat.humanoid.HumanoidDiscoveryServer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class HumanoidDiscoveryRefreshPacket {
    public static void encode(HumanoidDiscoveryRefreshPacket packet, FriendlyByteBuf buffer) {
    }

    public static HumanoidDiscoveryRefreshPacket decode(FriendlyByteBuf buffer) {
        return new HumanoidDiscoveryRefreshPacket();
    }

    public static void handle(HumanoidDiscoveryRefreshPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        HumanoidDiscoveryServer.requestReloadScan(context.getSender());
        // Marks the message as handled so Forge does not treat it as unhandled after this method
        // returns.
        context.setPacketHandled(true);
    }
}
