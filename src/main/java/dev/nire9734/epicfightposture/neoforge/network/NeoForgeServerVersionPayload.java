/*
 * Sends the server's installed version string of this mod to clients, capped at 64 characters.
 */
package dev.nire9734.epicfightposture.neoforge.network;

import dev.nire9734.epicfightposture.client.ServerVersionNotice;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

public record NeoForgeServerVersionPayload(String version) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NeoForgeServerVersionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("epicfight_posture_integration", "server_version"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NeoForgeServerVersionPayload> STREAM_CODEC =
            StreamCodec.of(NeoForgeServerVersionPayload::encode, NeoForgeServerVersionPayload::decode);

    /**
     * A null version becomes empty and anything longer than 64 characters is cut to its first 64,
     * so a 70-character version keeps only its first 64. This keeps encode's 64-character limit
     * from ever failing.
     */
    public NeoForgeServerVersionPayload {
        version = version == null ? "" : version;
        if (version.length() > ServerVersionNotice.MAX_VERSION_LENGTH) {
            version = version.substring(0, ServerVersionNotice.MAX_VERSION_LENGTH);
        }
    }

    public static NeoForgeServerVersionPayload current() {
        return new NeoForgeServerVersionPayload(localModVersion());
    }

    /**
     * Returns an empty string when no mod with this id is loaded.
     */
    public static String localModVersion() {
        return ModList.get().getModContainerById("epicfight_posture_integration")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("");
    }

    private static void encode(RegistryFriendlyByteBuf buf, NeoForgeServerVersionPayload payload) {
        buf.writeUtf(payload.version(), ServerVersionNotice.MAX_VERSION_LENGTH);
    }

    /**
     * readUtf(64) rejects a longer string from the wire, matching the cap used by encode.
     */
    private static NeoForgeServerVersionPayload decode(RegistryFriendlyByteBuf buf) {
        return new NeoForgeServerVersionPayload(buf.readUtf(ServerVersionNotice.MAX_VERSION_LENGTH));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
