/*
 * Serializes a PostureServerConfig.Snapshot field by field. The order is two doubles, four
 * booleans, the filter mode, the entity blacklist, the mod allowlist and then the mod denylist.
 * decode reads in exactly that order, so a new field must go in at the same position in both
 * methods. current builds an outgoing packet from the local snapshot, and handle applies a
 * received one through applyRemoteSnapshot as queued work.
 */
package dev.nire9734.epicfightposture.network;

import dev.nire9734.epicfightposture.PostureServerConfig;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries the EFPI settings snapshot from the server to a client. The payload sizes are capped
 * before allocation so a malformed packet cannot make a client allocate arbitrarily large sets.
 */
public final class ServerSettingsSyncPacket {
    /**
     * Each limit is checked on both sides. Writing throws for an oversized set, and reading throws
     * for a bad count before any element is read. Each mod id is also bounded to 128 characters on
     * both write and read.
     */
    private static final int MAX_BLACKLIST_IDS = 8192;
    private static final int MAX_MOD_IDS = 2048;
    private static final int MAX_MOD_ID_LENGTH = 128;
    private final PostureServerConfig.Snapshot snapshot;

    public ServerSettingsSyncPacket(PostureServerConfig.Snapshot snapshot) {
        // A null snapshot falls back to the local one, so encode always has something to write.
        this.snapshot = snapshot == null ? PostureServerConfig.localSnapshot() : snapshot;
    }

    public static ServerSettingsSyncPacket current() {
        return new ServerSettingsSyncPacket(PostureServerConfig.localSnapshot());
    }

    public static void encode(ServerSettingsSyncPacket packet, FriendlyByteBuf buf) {
        PostureServerConfig.Snapshot snapshot = packet.snapshot;
        buf.writeDouble(snapshot.globalMultiplier());
        buf.writeDouble(snapshot.minimumPosture());
        buf.writeBoolean(snapshot.useArmorScaling());
        buf.writeBoolean(snapshot.enableVanillaHumanoidCompatibility());
        buf.writeBoolean(snapshot.enableExtendedHumanoidCompatibility());
        buf.writeBoolean(snapshot.enableVanillaSpiderCompatibility());
        buf.m_130068_(snapshot.compatibilityFilterMode());
        Set<ResourceLocation> blacklist = snapshot.entityBlacklist();
        // An oversized blacklist fails while encoding, instead of sending a packet that decode
        // would reject.
        if (blacklist.size() > MAX_BLACKLIST_IDS) {
            throw new IllegalArgumentException("EFPI entity blacklist exceeds network limit");
        }
        buf.m_130130_(blacklist.size());
        // Blacklist ids go out in set iteration order, not sorted. decode collects them into a
        // set, so their order does not matter.
        for (ResourceLocation id : blacklist) {
            buf.m_130085_(id);
        }
        writeModIds(buf, snapshot.modAllowlist(), "allowlist");
        writeModIds(buf, snapshot.modDenylist(), "denylist");
    }

    public static ServerSettingsSyncPacket decode(FriendlyByteBuf buf) {
        double globalMultiplier = buf.readDouble();
        double minimumPosture = buf.readDouble();
        boolean useArmorScaling = buf.readBoolean();
        boolean vanillaHumanoid = buf.readBoolean();
        boolean extendedHumanoid = buf.readBoolean();
        boolean vanillaSpider = buf.readBoolean();
        PostureServerConfig.CompatibilityFilterMode filterMode =
                buf.m_130066_(PostureServerConfig.CompatibilityFilterMode.class);
        int blacklistCount = buf.m_130242_();
        // A negative count or one above 8192 throws before the blacklist set is built.
        if (blacklistCount < 0 || blacklistCount > MAX_BLACKLIST_IDS) {
            throw new IllegalArgumentException("Invalid EFPI entity blacklist size: " + blacklistCount);
        }
        Set<ResourceLocation> blacklist = new HashSet<>();
        for (int i = 0; i < blacklistCount; i++) {
            blacklist.add(buf.m_130281_());
        }
        Set<String> allowlist = readModIds(buf, "allowlist");
        Set<String> denylist = readModIds(buf, "denylist");
        // The constructor's argument order differs from the wire order. The blacklist comes right
        // after useArmorScaling and before the three compatibility flags, and the filter mode
        // follows those flags.
        return new ServerSettingsSyncPacket(new PostureServerConfig.Snapshot(
                globalMultiplier,
                minimumPosture,
                useArmorScaling,
                Set.copyOf(blacklist),
                vanillaHumanoid,
                extendedHumanoid,
                vanillaSpider,
                filterMode,
                allowlist,
                denylist
        ));
    }

    /**
     * The count limit is checked before anything is written, so an oversized list leaves no
     * partial count in the buffer.
     */
    private static void writeModIds(FriendlyByteBuf buf, Set<String> ids, String label) {
        if (ids.size() > MAX_MOD_IDS) {
            throw new IllegalArgumentException("EFPI mod " + label + " exceeds network limit");
        }
        buf.m_130130_(ids.size());
        for (String id : ids) {
            buf.m_130072_(id, MAX_MOD_ID_LENGTH);
        }
    }

    /**
     * Duplicate ids collapse, so the returned immutable set may be smaller than count.
     */
    private static Set<String> readModIds(FriendlyByteBuf buf, String label) {
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_MOD_IDS) {
            throw new IllegalArgumentException("Invalid EFPI mod " + label + " size: " + count);
        }
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < count; i++) {
            ids.add(buf.m_130136_(MAX_MOD_ID_LENGTH));
        }
        return Set.copyOf(ids);
    }

    public static void handle(ServerSettingsSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The snapshot takes effect only when the queued work runs on the game thread, after this
        // method has already marked the packet handled.
        context.enqueueWork(() -> PostureServerConfig.applyRemoteSnapshot(packet.snapshot));
        context.setPacketHandled(true);
    }
}
