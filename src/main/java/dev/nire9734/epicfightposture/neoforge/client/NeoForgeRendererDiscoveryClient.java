/*
 * Keeps an immutable copy of the latest client renderer scan and, when the server asks, uploads it
 * in chunks tagged with the server's nonce and the client environment fingerprint. record replaces
 * the snapshot in a single volatile write, so a reply sees either the old scan or the new one as a
 * whole. Both server-facing methods do nothing while local automatic compatibility is disabled.
 */
package dev.nire9734.epicfightposture.neoforge.client;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.compat.humanoid.RendererDiscoveryUpload;
import dev.nire9734.epicfightposture.neoforge.NeoForgeServerSettings;
import dev.nire9734.epicfightposture.neoforge.discovery.NeoForgeEnvironmentFingerprint;
import dev.nire9734.epicfightposture.neoforge.discovery.NeoForgeRendererRescanRequest;
import dev.nire9734.epicfightposture.neoforge.discovery.NeoForgeRendererScanReport;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/** Holds the newest client scan and uploads it to the requesting server. */
public final class NeoForgeRendererDiscoveryClient {

    private static final Logger LOGGER = LogUtils.getLogger();

    private record Snapshot(Set<ResourceLocation> inspected, Set<ResourceLocation> vanilla,
                            Set<ResourceLocation> extended, Set<ResourceLocation> spiders) {
        /**
         * Copying detaches the snapshot from later changes to the caller's sets, and Set.copyOf
         * also throws on a null set or a null element.
         */
        private Snapshot {
            inspected = Set.copyOf(inspected);
            vanilla = Set.copyOf(vanilla);
            extended = Set.copyOf(extended);
            spiders = Set.copyOf(spiders);
        }
    }

    /**
     * Starts empty, so a reply sent before any scan carries empty sets.
     */
    private static volatile Snapshot lastScan = new Snapshot(Set.of(), Set.of(), Set.of(), Set.of());

    public static void record(
            Set<ResourceLocation> inspected,
            Set<ResourceLocation> vanilla,
            Set<ResourceLocation> extended,
            Set<ResourceLocation> spiders) {
        lastScan = new Snapshot(inspected, vanilla, extended, spiders);
    }


    public static void requestServerRescanAfterReload() {
        if (!NeoForgeServerSettings.isLocalAutomaticCompatibilityEnabled()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Sends no request without a connection, and none when an integrated singleplayer server
        // is running.
        if (minecraft.getConnection() == null || minecraft.hasSingleplayerServer()) {
            return;
        }
        PacketDistributor.sendToServer(new NeoForgeRendererRescanRequest());
    }

    public static void replyToServer(UUID nonce) {
        if (!NeoForgeServerSettings.isLocalAutomaticCompatibilityEnabled()) {
            return;
        }
        // Reads the volatile field once, so all four sets come from the same scan.
        Snapshot scan = lastScan;
        String fingerprint = NeoForgeEnvironmentFingerprint.current();
        List<RendererDiscoveryUpload.Chunk<ResourceLocation>> chunks;
        try {
            // An IllegalArgumentException from split aborts the reply before any chunk is sent,
            // and only a warning is logged.
            chunks = RendererDiscoveryUpload.split(
                    scan.inspected(), scan.vanilla(), scan.extended(), scan.spiders(), ResourceLocation::toString,
                    RendererDiscoveryUpload.CHUNK_ID_BYTE_BUDGET);
        } catch (IllegalArgumentException tooLarge) {
            LOGGER.warn("EFPI could not send its renderer discovery report: {}", tooLarge.getMessage());
            return;
        }
        for (RendererDiscoveryUpload.Chunk<ResourceLocation> chunk : chunks) {
            // Every chunk carries the same nonce and fingerprint.
            PacketDistributor.sendToServer(new NeoForgeRendererScanReport(nonce, fingerprint, chunk));
        }
    }

    private NeoForgeRendererDiscoveryClient() {
    }
}
