/*
 * Carries one chunk of an operator's renderer scan report to the server, tagged with the request
 * nonce and an environment fingerprint. encode and decode must use the same field order: nonce,
 * fingerprint of at most 64 characters, chunk index and count, then four id lists. decode checks
 * the chunk header and each list size before allocating, so a malformed packet fails with
 * IllegalArgumentException instead of building an oversized report.
 */
package dev.nire9734.epicfightposture.neoforge.discovery;

import dev.nire9734.epicfightposture.compat.humanoid.RendererDiscoveryUpload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record NeoForgeRendererScanReport(UUID nonce, String fingerprint,
                                         RendererDiscoveryUpload.Chunk<ResourceLocation> chunk)
        implements CustomPacketPayload {
    public static final Type<NeoForgeRendererScanReport> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("epicfight_posture_integration", "renderer_scan_report"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NeoForgeRendererScanReport> STREAM_CODEC =
            StreamCodec.of(NeoForgeRendererScanReport::encode, NeoForgeRendererScanReport::decode);

    private static void encode(final RegistryFriendlyByteBuf buffer, final NeoForgeRendererScanReport packet) {
        buffer.writeUUID(packet.nonce());
        buffer.writeUtf(packet.fingerprint(), 64);
        buffer.writeVarInt(packet.chunk().index());
        buffer.writeVarInt(packet.chunk().count());
        writeIds(buffer, packet.chunk().inspected());
        writeIds(buffer, packet.chunk().vanillaHumanoid());
        writeIds(buffer, packet.chunk().extendedHumanoid());
        writeIds(buffer, packet.chunk().vanillaSpider());
    }

    private static NeoForgeRendererScanReport decode(final RegistryFriendlyByteBuf buffer) {
        UUID nonce = buffer.readUUID();
        String fingerprint = buffer.readUtf(64);
        int index = buffer.readVarInt();
        int count = buffer.readVarInt();
        // Count must be 1 to 64 and index must fall inside it: index 3 with count 4 passes, index
        // 4 with count 4 fails.
        if (count < 1 || count > RendererDiscoveryUpload.MAX_CHUNKS || index < 0 || index >= count) {
            throw new IllegalArgumentException("Invalid renderer report chunk " + index + "/" + count);
        }
        // Arguments are evaluated left to right, so the four readIds calls consume the lists in
        // the order writeIds wrote them.
        return new NeoForgeRendererScanReport(nonce, fingerprint,
                new RendererDiscoveryUpload.Chunk<>(
                        index,
                        count,
                        readIds(buffer),
                        readIds(buffer),
                        readIds(buffer),
                        readIds(buffer)));
    }

    private static void writeIds(final RegistryFriendlyByteBuf buffer, final List<ResourceLocation> ids) {
        // Uses the same 8192 cap as readIds and checks it on the sender, so an oversized list
        // fails before anything is written.
        if (ids.size() > RendererDiscoveryUpload.MAX_IDS_PER_CATEGORY) {
            throw new IllegalArgumentException("Excessive renderer report size");
        }
        buffer.writeVarInt(ids.size());
        ids.forEach(buffer::writeResourceLocation);
    }

    private static List<ResourceLocation> readIds(final RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // Checked before the ArrayList is sized, so a negative or huge count from the wire cannot
        // cause a large allocation; this allows at most 8192 ids per list and four lists per
        // chunk.
        if (count < 0 || count > RendererDiscoveryUpload.MAX_IDS_PER_CATEGORY) {
            throw new IllegalArgumentException("Invalid renderer report count");
        }
        List<ResourceLocation> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ids.add(buffer.readResourceLocation());
        }
        return ids;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
