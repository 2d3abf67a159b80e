/*
 * Carries this mod's version string to the receiver, which passes it to ServerVersionNotice. The
 * current() method reads the version from ModList and falls back to an empty string when the mod
 * id is not loaded. The constructor also maps null to an empty string, so encode never sees null.
 */
package dev.nire9734.epicfightposture.network;

import dev.nire9734.epicfightposture.client.ServerVersionNotice;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkEvent;

public final class ServerVersionPacket {
    private final String version;

    public ServerVersionPacket(String version) {
        this.version = version == null ? "" : version;
    }

    public static ServerVersionPacket current() {
        return new ServerVersionPacket(localModVersion());
    }

    public static String localModVersion() {
        return ModList.get()
                .getModContainerById("epicfight_posture_integration")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("");
    }

    public static void encode(ServerVersionPacket packet, FriendlyByteBuf buffer) {
        // Cuts the version to 64 characters, the same cap passed to the write here and the read in
        // decode. A 70-character version therefore sends only its first 64.
        String version = packet.version.length() > ServerVersionNotice.MAX_VERSION_LENGTH
                ? packet.version.substring(0, ServerVersionNotice.MAX_VERSION_LENGTH) : packet.version;
        buffer.m_130072_(version, ServerVersionNotice.MAX_VERSION_LENGTH);
    }

    public static ServerVersionPacket decode(FriendlyByteBuf buffer) {
        return new ServerVersionPacket(buffer.m_130136_(ServerVersionNotice.MAX_VERSION_LENGTH));
    }

    public static void handle(ServerVersionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ServerVersionNotice.receive(packet.version);
        contextSupplier.get().setPacketHandled(true);
    }
}
