/*
 * Carries the server's settings snapshot (feature toggles, an entity blacklist, mod allow and deny
 * lists, an execution range multiplier and PvP flags) to clients. encode and decode must read and
 * write the fields in the same order. Both ends cap list sizes and namespace length, so an
 * oversized list fails on the sender and a malformed count fails on the receiver before any
 * reading loop runs.
 */
package dev.nire9734.epicfightposture.neoforge.network;

import dev.nire9734.epicfightposture.neoforge.NeoForgeServerSettings;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries the server's EFPI settings snapshot to clients.
 */
public record NeoForgeServerSettingsPayload(NeoForgeServerSettings.Snapshot snapshot) implements CustomPacketPayload {
    /**
     * These limits are shared by both directions: a list larger than its cap fails on encode, and
     * a count read above its cap fails on decode.
     */
    private static final int MAX_BLACKLIST_IDS = 8192;
    private static final int MAX_MOD_IDS = 2048;
    private static final int MAX_MOD_ID_LENGTH = 128;

    public static final CustomPacketPayload.Type<NeoForgeServerSettingsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("epicfight_posture_integration", "server_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NeoForgeServerSettingsPayload> STREAM_CODEC =
            StreamCodec.of(NeoForgeServerSettingsPayload::encode, NeoForgeServerSettingsPayload::decode);

    /**
     * Field order here is the wire format and must match decode exactly: three booleans,
     * blacklist, allowlist, denylist, multiplier, then the two PvP flags.
     */
    private static void encode(RegistryFriendlyByteBuf buf, NeoForgeServerSettingsPayload payload) {
        NeoForgeServerSettings.Snapshot settings = payload.snapshot();
        buf.writeBoolean(settings.vanillaHumanoid());
        buf.writeBoolean(settings.extendedHumanoid());
        buf.writeBoolean(settings.vanillaSpider());
        // The size is checked before anything is written for the list, so an oversized blacklist
        // aborts the encode instead of writing a count the receiver would reject.
        if (settings.entityBlacklist().size() > MAX_BLACKLIST_IDS) {
            throw new IllegalArgumentException("EFPI entity blacklist exceeds network limit");
        }
        buf.writeVarInt(settings.entityBlacklist().size());
        for (ResourceLocation id : settings.entityBlacklist()) {
            buf.writeResourceLocation(id);
        }
        writeNamespaces(buf, settings.modAllowlist());
        writeNamespaces(buf, settings.modDenylist());
        buf.writeDouble(settings.executionRangeMultiplier());
        buf.writeBoolean(settings.pvpEnabled());
        buf.writeBoolean(settings.pvpAssassinationEnabled());
    }

    private static NeoForgeServerSettingsPayload decode(RegistryFriendlyByteBuf buf) {
        boolean vanilla = buf.readBoolean();
        boolean extended = buf.readBoolean();
        boolean spider = buf.readBoolean();
        int count = buf.readVarInt();
        // A negative or over-limit count from the wire aborts the decode before the loop runs, so
        // a bad count cannot drive thousands of reads.
        if (count < 0 || count > MAX_BLACKLIST_IDS) {
            throw new IllegalArgumentException("Invalid EFPI entity blacklist size: " + count);
        }
        // Repeated ids collapse into one entry, so the set may end up smaller than count.
        Set<ResourceLocation> blacklist = new HashSet<>();
        for (int i = 0; i < count; i++) {
            blacklist.add(buf.readResourceLocation());
        }
        final Set<String> allow = readNamespaces(buf);
        final Set<String> deny = readNamespaces(buf);
        final double executionRangeMultiplier = buf.readDouble();
        final boolean pvpEnabled = buf.readBoolean();
        final boolean pvpAssassinationEnabled = buf.readBoolean();
        return new NeoForgeServerSettingsPayload(new NeoForgeServerSettings.Snapshot(
                vanilla,
                extended,
                spider,
                blacklist,
                allow,
                deny,
                executionRangeMultiplier,
                pvpEnabled,
                pvpAssassinationEnabled
        ));
    }

    private static void writeNamespaces(RegistryFriendlyByteBuf buf, Set<String> ids) {
        if (ids.size() > MAX_MOD_IDS) {
            throw new IllegalArgumentException("EFPI mod namespace list exceeds network limit");
        }
        buf.writeVarInt(ids.size());
        for (String id : ids) {
            // writeUtf rejects any namespace longer than MAX_MOD_ID_LENGTH, so an over-long id
            // fails the encode.
            buf.writeUtf(id, MAX_MOD_ID_LENGTH);
        }
    }

    /**
     * Reads the count, checks it against the cap, then reads each id with the same length limit
     * used when writing. The ids are returned as an unmodifiable copy.
     */
    private static Set<String> readNamespaces(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_MOD_IDS) {
            throw new IllegalArgumentException("Invalid EFPI mod namespace list size: " + count);
        }
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < count; i++) {
            String id = buf.readUtf(MAX_MOD_ID_LENGTH);
            // A blank namespace aborts the whole decode instead of being skipped.
            if (id.isBlank()) {
                throw new IllegalArgumentException("Blank EFPI mod namespace");
            }
            ids.add(id);
        }
        return Set.copyOf(ids);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
