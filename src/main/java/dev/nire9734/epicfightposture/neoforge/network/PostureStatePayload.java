/*
 * One posture update for one entity. It names the entity by network id and UUID and carries
 * current and max posture and the broken flag. When present is false, the receiver removes the
 * entity's stored posture instead of updating it.
 */
package dev.nire9734.epicfightposture.neoforge.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PostureStatePayload(
        int entityId,
        UUID uuid,
        float current,
        float max,
        boolean broken,
        boolean present
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PostureStatePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("epicfight_posture_integration", "posture_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PostureStatePayload> STREAM_CODEC =
            StreamCodec.of(PostureStatePayload::encode, PostureStatePayload::decode);

    /**
     * Wire order is id as a varint, UUID, two floats, then the broken and present booleans; decode
     * reads them back in the same order.
     */
    private static void encode(RegistryFriendlyByteBuf buf, PostureStatePayload value) {
        buf.writeVarInt(value.entityId());
        buf.writeUUID(value.uuid());
        buf.writeFloat(value.current());
        buf.writeFloat(value.max());
        buf.writeBoolean(value.broken());
        buf.writeBoolean(value.present());
    }

    /**
     * The reads line up with the record's constructor parameters, so reordering either side breaks
     * the format.
     */
    private static PostureStatePayload decode(RegistryFriendlyByteBuf buf) {
        return new PostureStatePayload(
                buf.readVarInt(),
                buf.readUUID(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readBoolean(),
                buf.readBoolean()
        );
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
