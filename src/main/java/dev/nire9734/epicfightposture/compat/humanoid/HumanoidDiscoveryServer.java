/*
 * Runs only on a dedicated server. When a player with permission level 2 logs in, a fresh random
 * nonce is stored under their UUID and sent in a HumanoidDiscoveryRequestPacket. handleUpload
 * consumes that nonce and checks the fingerprint format and that the categories are subsets of
 * inspected and disjoint. It filters ids to those registered here, passes the result to
 * HumanoidServerDiscoveryStore and messages the sender a summary. All access to PENDING_NONCES
 * goes through synchronized static methods.
 */
package dev.nire9734.epicfightposture.compat.humanoid;

import dev.nire9734.epicfightposture.network.BridgeNetwork;
import dev.nire9734.epicfightposture.network.HumanoidDiscoveryRequestPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

/** Asks operators for a renderer scan on login, validates their reports, then forwards them to the discovery store. */
@Mod.EventBusSubscriber(modid = "epicfight_posture_integration", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HumanoidDiscoveryServer {
    private static final int REQUIRED_PERMISSION_LEVEL = 2;
    /**
     * Maps player UUID to the one outstanding nonce. The map is a plain HashMap, so it is touched
     * only inside synchronized methods.
     */
    private static final Map<UUID, UUID> PENDING_NONCES = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Integrated servers and players below level 2 never receive a scan request.
        if (FMLEnvironment.dist != Dist.DEDICATED_SERVER
                || !(event.getEntity() instanceof ServerPlayer player)
                || !player.m_20310_(REQUIRED_PERMISSION_LEVEL)) {
            return;
        }
        requestScan(player);
    }

    @SubscribeEvent
    public static synchronized void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logging out drops the pending nonce, so a late upload from that session is ignored.
            PENDING_NONCES.remove(player.m_20148_());
        }
    }

    private static synchronized void requestScan(ServerPlayer player) {
        UUID nonce = UUID.randomUUID();
        // A new login replaces any earlier nonce, so only the latest request can be answered.
        PENDING_NONCES.put(player.m_20148_(), nonce);
        BridgeNetwork.sendPlayer(player, new HumanoidDiscoveryRequestPacket(nonce));
    }

    public static synchronized void handleUpload(
            ServerPlayer sender,
            UUID nonce,
            String environmentFingerprint,
            Set<ResourceLocation> inspected,
            Set<ResourceLocation> vanillaHumanoid,
            Set<ResourceLocation> extendedHumanoid,
            Set<ResourceLocation> vanillaSpider) {
        if (FMLEnvironment.dist != Dist.DEDICATED_SERVER
                || sender == null
                || !sender.m_20310_(REQUIRED_PERMISSION_LEVEL)) {
            return;
        }
        // The nonce is removed before validation, so it is single use. A report rejected below
        // cannot be resent without a new request.
        UUID expectedNonce = PENDING_NONCES.remove(sender.m_20148_());
        if (expectedNonce == null || !expectedNonce.equals(nonce)) {
            return;
        }
        if (environmentFingerprint == null
                || !environmentFingerprint.matches("[0-9a-f]{64}")) {
            sender.m_213846_(Component.m_237113_(
                    "EFPI: rejected invalid renderer discovery fingerprint."));
            return;
        }
        // Every categorised id must also appear in inspected.
        if (!inspected.containsAll(vanillaHumanoid)
                || !inspected.containsAll(extendedHumanoid)
                || !inspected.containsAll(vanillaSpider)) {
            sender.m_213846_(Component.m_237113_(
                    "EFPI: rejected inconsistent renderer discovery report."));
            return;
        }
        // A report that puts one id into more than one category is rejected.
        if (hasOverlap(vanillaHumanoid, extendedHumanoid)
                || hasOverlap(vanillaHumanoid, vanillaSpider)
                || hasOverlap(extendedHumanoid, vanillaSpider)) {
            sender.m_213846_(Component.m_237113_(
                    "EFPI: rejected ambiguous renderer discovery report."));
            return;
        }

        // Only ids registered on this server, excluding the player, are kept.
        Set<ResourceLocation> validInspected = new HashSet<>();
        for (ResourceLocation id : inspected) {
            // The registry answers an unknown id with its default type, so membership is asked first.
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.containsKey(id) ? ForgeRegistries.ENTITY_TYPES.getValue(id) : null;
            // Unknown ids resolve to null and are dropped, and so is EntityType.f_20532_.
            if (type != null && type != EntityType.f_20532_) {
                validInspected.add(id);
            }
        }
        Set<ResourceLocation> validVanilla = new HashSet<>(vanillaHumanoid);
        // Each category is intersected with the filtered ids. For example, vanilla {a, b} with b
        // unregistered becomes {a}.
        validVanilla.retainAll(validInspected);
        Set<ResourceLocation> validExtended = new HashSet<>(extendedHumanoid);
        validExtended.retainAll(validInspected);
        Set<ResourceLocation> validSpider = new HashSet<>(vanillaSpider);
        validSpider.retainAll(validInspected);
        HumanoidServerDiscoveryStore.UpdateResult result = HumanoidServerDiscoveryStore.acceptReport(
                environmentFingerprint,
                validInspected,
                validVanilla,
                validExtended,
                validSpider);
        // A report that is not accepted is reported to the sender as a full cache and changes
        // nothing.
        if (!result.accepted()) {
            sender.m_213846_(Component.m_237113_(
                    "EFPI: renderer discovery report cache is full; report ignored."));
            return;
        }
        // The counts come from the store's result, not from this report's set sizes.
        String summary = "EFPI: renderer discovery: "
                + result.pendingCount() + " confirmed ("
                + result.pendingVanillaCount() + " vanilla humanoid, "
                + result.pendingExtendedCount() + " extended humanoid, "
                + result.pendingSpiderCount() + " vanilla SpiderModel), "
                + result.conflictCount() + " conflict(s).";
        if (result.restartRequired()) {
            summary += " Restart the server to apply the pending compatibility list.";
        } else {
            summary += " No restart is required.";
        }
        sender.m_213846_(Component.m_237113_(summary));
    }

    private static boolean hasOverlap(Set<ResourceLocation> first, Set<ResourceLocation> second) {
        // first is copied so that retainAll leaves the caller's sets unchanged.
        Set<ResourceLocation> overlap = new HashSet<>(first);
        overlap.retainAll(second);
        return !overlap.isEmpty();
    }

    private HumanoidDiscoveryServer() {
    }
}
