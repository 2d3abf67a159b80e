/*
 * Stand-in for NeoForge's PacketDistributor in one process: a payload is encoded through its
 * registered StreamCodec into real bytes, decoded again and handed to the handler registered for
 * the other side. The process has one client, linked to one server player through the
 * Minecraft stand-in's connection: payloads to other players are not received by anyone here.
 */
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null && connection.serverPlayer() == player) {
            deliver(payload, true, Minecraft.getInstance().player);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload) {
        for (Entity other : entity.level().getAllEntities()) {
            if (other instanceof ServerPlayer player) sendToPlayer(player, payload);
        }
    }

    public static void sendToServer(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send to the server without a connection");
        deliver(payload, false, connection.serverPlayer());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(CustomPacketPayload payload, boolean toClient, Player receiver) {
        PayloadRegistrar.Registration registration = PayloadRegistrar.registration(payload.type().id());
        if (registration == null || registration.toClient() != toClient) {
            throw new IllegalStateException("No " + (toClient ? "clientbound" : "serverbound") + " handler for " + payload.type().id());
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        StreamCodec codec = registration.codec();
        codec.encode(buffer, payload);
        Object received = codec.decode(buffer);
        registration.handler().handle(received, () -> receiver);
    }

    private PacketDistributor() {}
}
