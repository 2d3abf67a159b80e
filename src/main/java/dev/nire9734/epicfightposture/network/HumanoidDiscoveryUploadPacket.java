/*
 * A client-to-server packet carrying a nonce, an environment fingerprint and four sets of entity
 * ids. encode writes the nonce, then the fingerprint, then the sets in a fixed order, and decode
 * reads them back in that same order. handle passes the sending player and every field to
 * HumanoidDiscoveryServer.handleUpload as queued work.
 */
package dev.nire9734.epicfightposture.network;

import dev.nire9734.epicfightposture.compat.humanoid.HumanoidDiscoveryServer;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Uploads one client's renderer-discovery snapshot to the server for a given nonce. Bounded reads
 * protect the server from a malformed client packet.
 */
public final class HumanoidDiscoveryUploadPacket {
    /**
     * Cap on each set, checked on both sides. A set of 8193 ids throws in writeIds before anything
     * is written. A count above 8192 throws in readIds before any id is read.
     */
    public static final int MAX_ENTITY_IDS = 8192;
    /**
     * The same length bound is passed to both the fingerprint write and the fingerprint read.
     */
    private static final int FINGERPRINT_LENGTH = 64;

    private final UUID nonce;
    private final String environmentFingerprint;
    private final Set<ResourceLocation> inspected;
    private final Set<ResourceLocation> vanillaHumanoid;
    private final Set<ResourceLocation> extendedHumanoid;
    private final Set<ResourceLocation> vanillaSpider;

    public HumanoidDiscoveryUploadPacket(UUID nonce,
                                         String environmentFingerprint,
                                         Set<ResourceLocation> inspected,
                                         Set<ResourceLocation> vanillaHumanoid,
                                         Set<ResourceLocation> extendedHumanoid,
                                         Set<ResourceLocation> vanillaSpider) {
        this.nonce = nonce;
        // A null fingerprint becomes an empty string, so encode always has a string to write.
        this.environmentFingerprint = environmentFingerprint == null ? "" : environmentFingerprint;
        // Set.copyOf throws on a null set or a null element, so callers must pass sets without
        // nulls, and the stored copies are immutable.
        this.inspected = Set.copyOf(inspected);
        this.vanillaHumanoid = Set.copyOf(vanillaHumanoid);
        this.extendedHumanoid = Set.copyOf(extendedHumanoid);
        this.vanillaSpider = Set.copyOf(vanillaSpider);
    }

    public static void encode(HumanoidDiscoveryUploadPacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.nonce);
        buf.m_130072_(packet.environmentFingerprint, FINGERPRINT_LENGTH);
        writeIds(buf, packet.inspected);
        writeIds(buf, packet.vanillaHumanoid);
        writeIds(buf, packet.extendedHumanoid);
        writeIds(buf, packet.vanillaSpider);
    }

    public static HumanoidDiscoveryUploadPacket decode(FriendlyByteBuf buf) {
        UUID nonce = buf.m_130259_();
        String fingerprint = buf.m_130136_(FINGERPRINT_LENGTH);
        Set<ResourceLocation> inspected = readIds(buf);
        Set<ResourceLocation> vanillaHumanoid = readIds(buf);
        Set<ResourceLocation> extendedHumanoid = readIds(buf);
        Set<ResourceLocation> vanillaSpider = readIds(buf);
        return new HumanoidDiscoveryUploadPacket(
                nonce,
                fingerprint,
                inspected,
                vanillaHumanoid,
                extendedHumanoid,
                vanillaSpider
        );
    }

    public static void handle(HumanoidDiscoveryUploadPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is taken from the context before the work is queued and is captured in the
        // lambda together with the packet fields.
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> HumanoidDiscoveryServer.handleUpload(
                sender,
                packet.nonce,
                packet.environmentFingerprint,
                packet.inspected,
                packet.vanillaHumanoid,
                packet.extendedHumanoid,
                packet.vanillaSpider
        ));
        context.setPacketHandled(true);
    }

    private static void writeIds(FriendlyByteBuf buf, Set<ResourceLocation> ids) {
        if (ids.size() > MAX_ENTITY_IDS) {
            throw new IllegalArgumentException("Too many entity IDs in renderer discovery packet");
        }
        buf.m_130130_(ids.size());
        // Ids are sorted by their string form, so equal sets are always written in the same order
        // and give identical bytes.
        ids.stream()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .forEach(buf::m_130085_);
    }

    private static Set<ResourceLocation> readIds(FriendlyByteBuf buf) {
        // The count is validated before the loop runs, so a negative or oversized value throws
        // without building any set.
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_ENTITY_IDS) {
            throw new IllegalArgumentException("Invalid renderer discovery entity count: " + count);
        }
        // Duplicate ids collapse in the HashSet, so the returned immutable set can hold fewer
        // entries than count.
        Set<ResourceLocation> ids = new HashSet<>();
        for (int i = 0; i < count; i++) {
            ids.add(buf.m_130281_());
        }
        return Set.copyOf(ids);
    }
}
