/*
 * Runs only on a dedicated server and drives a request-and-report exchange with operator clients.
 * When a player reaches permission level 2, by logging in or being promoted, or asks for a reload
 * scan, a session nonce is issued and sent in a NeoForgeRendererScanRequest. acceptReport checks
 * that nonce, reassembles chunks through UPLOADS and validates the finished report. If the report
 * is accepted, it registers targets, refreshes existing patches and updates coverage diagnostics.
 * Handlers that touch SESSIONS or UPLOADS are synchronized on the class, while the three published
 * sets are volatile so readers need no lock.
 */
package dev.nire9734.epicfightposture.neoforge.discovery;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.compat.humanoid.OperatorNoticeText;
import dev.nire9734.epicfightposture.compat.humanoid.RendererDiscoveryReportProcessor;
import dev.nire9734.epicfightposture.compat.humanoid.RendererDiscoverySessions;
import dev.nire9734.epicfightposture.compat.humanoid.RendererDiscoveryShared;
import dev.nire9734.epicfightposture.compat.humanoid.RendererDiscoveryStore;
import dev.nire9734.epicfightposture.compat.humanoid.RendererDiscoveryUpload;
import dev.nire9734.epicfightposture.neoforge.NeoForgePostureCoverage;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeAutoCompatibility;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeExistingPatchRefresh;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PermissionsChangedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Dedicated-server side of renderer discovery: asks operators for a renderer scan report, reassembles and
 * validates the chunked upload, and publishes the approved target sets.
 */
public final class NeoForgeRendererDiscoveryServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Operator level needed for requests and reports. It is checked again when a report arrives,
     * because permissions may have dropped since the request.
     */
    private static final int REQUIRED_PERMISSIONS = 2;
    private static final RendererDiscoverySessions SESSIONS = new RendererDiscoverySessions();
    private static final RendererDiscoveryUpload.Assembler<ResourceLocation> UPLOADS =
            new RendererDiscoveryUpload.Assembler<>();

    /**
     * Replaced as a whole rather than mutated, so readers always see a complete set. These sets
     * are empty until bootstrap and are assigned only there.
     */
    private static volatile Set<ResourceLocation> humanoids = Set.of();
    private static volatile Set<ResourceLocation> extended = Set.of();
    private static volatile Set<ResourceLocation> spiders = Set.of();
    /**
     * Set before the dist check, so later calls return early on non-dedicated environments too.
     */
    private static boolean registered;

    /**
     * Idempotent: repeated invocation is a no-op. On a dedicated server it loads the stored targets and subscribes
     * the login / permission-change / logout handlers.
     */
    public static synchronized void bootstrap() {
        if (registered) return;
        registered = true;
        if (FMLEnvironment.dist != Dist.DEDICATED_SERVER) return;
        // Passes the current environment fingerprint and the config directory to the store and
        // publishes the three target sets it returns; reports handled in acceptReport never
        // reassign these fields.
        RendererDiscoveryStore.ActiveTargets approved = RendererDiscoveryStore.bootstrap(
                NeoForgeEnvironmentFingerprint.current(), FMLPaths.CONFIGDIR.get());
        humanoids = approved.vanillaHumanoid();
        extended = approved.extendedHumanoid();
        spiders = approved.vanillaSpider();

        NeoForge.EVENT_BUS.addListener(NeoForgeRendererDiscoveryServer::onLogin);
        NeoForge.EVENT_BUS.addListener(NeoForgeRendererDiscoveryServer::onPermissionsChanged);
        NeoForge.EVENT_BUS.addListener(NeoForgeRendererDiscoveryServer::onLogout);
    }

    /** The approved vanilla humanoid entity-type ids (may be empty). */
    public static Set<ResourceLocation> activeHumanoids() { return humanoids; }

    public static Set<ResourceLocation> activeExtended() { return extended; }

    public static Set<ResourceLocation> activeSpiders() { return spiders; }

    private static synchronized void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
        if (FMLEnvironment.dist != Dist.DEDICATED_SERVER || !(event.getEntity() instanceof ServerPlayer player)
                || !player.hasPermissions(REQUIRED_PERMISSIONS)) {
            return;
        }
        requestScan(player);
    }

    /**
     * Only a promotion across the threshold triggers a scan. Old level 0 to new level 2 sends a
     * request, while 2 to 4 (already an operator) or 3 to 1 (a demotion) returns early.
     */
    private static synchronized void onPermissionsChanged(final PermissionsChangedEvent event) {
        if (FMLEnvironment.dist != Dist.DEDICATED_SERVER || event.isCanceled()) return;
        if (event.getOldLevel() >= REQUIRED_PERMISSIONS
                || event.getNewLevel() < REQUIRED_PERMISSIONS
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        requestScan(player);
    }

    /**
     * Drops the pending nonce and any partial upload, so a reconnect starts fresh and stale chunks
     * cannot complete later.
     */
    private static synchronized void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SESSIONS.clear(player.getUUID());
            UPLOADS.clear(player.getUUID());
        }
    }

    public static synchronized void requestReloadScan(final ServerPlayer player) {
        if (FMLEnvironment.dist != Dist.DEDICATED_SERVER) return;
        if (player == null || !player.hasPermissions(REQUIRED_PERMISSIONS)
                || player.getServer() == null) {
            return;
        }
        // issueAfterReload receives the server tick count and may return null, in which case no
        // request is sent.
        UUID nonce = SESSIONS.issueAfterReload(player.getUUID(), player.getServer().getTickCount());
        if (nonce != null) sendRequest(player, nonce);
    }

    private static void requestScan(final ServerPlayer player) {
        sendRequest(player, SESSIONS.issue(player.getUUID()));
    }

    private static void sendRequest(final ServerPlayer player, final UUID nonce) {
        LOGGER.info("EFPI requested a renderer discovery report from operator {}", player.getGameProfile().getName());
        PacketDistributor.sendToPlayer(player, new NeoForgeRendererScanRequest(nonce));
    }

    public static synchronized void acceptReport(final ServerPlayer player, final NeoForgeRendererScanReport packet) {
        if (FMLEnvironment.dist != Dist.DEDICATED_SERVER || player == null
                || !player.hasPermissions(REQUIRED_PERMISSIONS)) return;
        // A report without a pending nonce for this player is dropped before any of its chunks is
        // buffered.
        if (!SESSIONS.isPending(player.getUUID(), packet.nonce())) {
            LOGGER.warn("EFPI ignored unexpected or expired renderer discovery from {}", player.getGameProfile().getName());
            return;
        }
        var chunk = packet.chunk();
        var upload = UPLOADS.accept(player.getUUID(), packet.nonce(), packet.fingerprint(),
                chunk.index(), chunk.count(), chunk.inspected(), chunk.vanillaHumanoid(),
                chunk.extendedHumanoid(), chunk.vanillaSpider());
        // The session stays pending while chunks are incomplete. The nonce is consumed only once
        // the assembler reports a complete or rejected upload, so each nonce yields at most one
        // processed report.
        if (upload.status() == RendererDiscoveryUpload.Status.INCOMPLETE) return;
        SESSIONS.consume(player.getUUID(), packet.nonce());
        if (upload.status() == RendererDiscoveryUpload.Status.REJECTED) {
            LOGGER.warn("EFPI rejected renderer discovery from {}: {}", player.getGameProfile().getName(), upload.rejection());
            player.sendSystemMessage(OperatorNoticeText.failure());
            return;
        }
        var report = upload.report();
        var outcome = RendererDiscoveryReportProcessor.process(player.getUUID(), report.fingerprint(),
                report.inspected(), report.vanillaHumanoid(), report.extendedHumanoid(), report.vanillaSpider(),
                id -> {
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
                    return type != null && type != EntityType.PLAYER;
                },
                NeoForgeAutoCompatibility::registerTrustedDedicatedTarget,
                affected -> NeoForgeExistingPatchRefresh.refresh(player.getServer(), affected));
        var error = outcome.validationError();
        // Validation errors and a full cache both end with the same failure notice to the
        // operator; only the log lines differ.
        if (error != RendererDiscoveryShared.ValidationError.NONE) {
            LOGGER.warn("EFPI rejected renderer discovery from {}: {}", player.getGameProfile().getName(), error);
            player.sendSystemMessage(OperatorNoticeText.failure());
            return;
        }
        if (!outcome.accepted()) {
            LOGGER.warn("EFPI ignored renderer discovery from {} because the cache is full", player.getGameProfile().getName());
            player.sendSystemMessage(OperatorNoticeText.failure());
            return;
        }
        // The refresh runs only after validation and cache acceptance have both passed.
        outcome.refresh();
        NeoForgePostureCoverage.replaceTrustedRendererScan(
                RendererDiscoveryReportProcessor.diagnosticSnapshot(report.inspected()));
        LOGGER.info("{}", outcome.acceptanceSummary(player.getGameProfile().getName()));
        var notice = outcome.operatorNotice();
        if (notice != null) player.sendSystemMessage(OperatorNoticeText.of(notice));
    }

    private NeoForgeRendererDiscoveryServer() {
    }
}
