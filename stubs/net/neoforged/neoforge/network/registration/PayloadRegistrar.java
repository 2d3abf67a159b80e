/* Stand-in for NeoForge's PayloadRegistrar: records each payload's codec and handler per direction, for PacketDistributor to deliver through. */
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public record Registration<T extends CustomPacketPayload>(String version, boolean toClient,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new ConcurrentHashMap<>();
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public static Registration<?> registration(ResourceLocation id) { return REGISTERED.get(id); }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // Entries are keyed by id alone, so a later registration for the same id, in either
        // direction, replaces this one; NeoForge can serve both directions for one id through
        // playBidirectional.
        REGISTERED.put(type.id(), new Registration<>(version, true, codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTERED.put(type.id(), new Registration<>(version, false, codec, handler));
        return this;
    }
}
