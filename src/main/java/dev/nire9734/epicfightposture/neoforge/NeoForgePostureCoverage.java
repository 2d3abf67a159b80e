/*
 * Collects runtime Posture diagnostics for each entity type into one shared PostureCoverageReport
 * and writes it to the config directory. The static observe methods key every record by the entity
 * type's registry ID and are fed by other code during combat. register() attaches three server
 * lifecycle listeners. Server start resets the report and seeds it with all entity IDs and mod
 * versions, each server tick asks for a write when one is due, and server stop forces a final
 * write before clearing the report. Client renderer scans replace their section and write at once.
 */
package dev.nire9734.epicfightposture.neoforge;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.PostureCoverageReport;
import dev.nire9734.epicfightposture.PostureExecutionEligibility;
import dev.nire9734.epicfightposture.compat.humanoid.RendererDiscoveryReportProcessor;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class NeoForgePostureCoverage {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final PostureCoverageReport REPORT = new PostureCoverageReport("neoforge");
    /**
     * Guarded by the synchronized register(), so the listeners are added at most once even if
     * several callers race.
     */
    private static boolean registered;

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(NeoForgePostureCoverage::onServerStarted);
        NeoForge.EVENT_BUS.addListener(NeoForgePostureCoverage::onServerTick);
        NeoForge.EVENT_BUS.addListener(NeoForgePostureCoverage::onServerStopped);
    }

    /**
     * A null patch is recorded as "none", so entities without an Epic Fight patch still appear in
     * the report with their status and reason names.
     */
    public static void observe(
            final LivingEntity entity,
            final LivingEntityPatch<?> patch,
            final PostureExecutionEligibility.Result result
    ) {
        REPORT.observe(
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(),
                result.status().name(),
                result.reason().name(),
                patch == null ? "none" : patch.getClass().getName()
        );
    }

    public static void observeGuardBreak(final LivingEntity entity, final boolean confirmed, final String reason) {
        REPORT.observeGuardBreak(
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(),
                confirmed,
                reason
        );
    }

    /**
     * Records a fixed PENDING status with an ELIGIBILITY_CHECK_EXCEPTION reason, for cases where
     * no eligibility Result could be produced.
     */
    public static void observeEligibilityFailure(final LivingEntity entity, final LivingEntityPatch<?> patch) {
        REPORT.observe(
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(),
                "PENDING",
                "ELIGIBILITY_CHECK_EXCEPTION",
                patch == null ? "none" : patch.getClass().getName()
        );
    }

    public static void observeExecution(final LivingEntity entity, final String event) {
        REPORT.observeExecution(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(), event);
    }

    /**
     * Copies the keys to strings in a TreeMap so the entries are sorted. It refreshes the mod
     * versions and HUD setting first, so that the forced write right after carries them alongside
     * the scan.
     */
    public static void replaceClientRendererScan(final Map<ResourceLocation, String> rendererResults) {
        final Map<String, String> results = new TreeMap<>();
        rendererResults.forEach((id, value) -> results.put(id.toString(), value));
        updateVersions();
        REPORT.setClientHudVisibility(NeoForgePostureClientConfig.mobHealthBarVisibility().name());
        REPORT.replaceRendererScan("client", results);
        flush(true);
    }

    public static void replaceTrustedRendererScan(final Map<String, String> rendererResults) {
        REPORT.replaceRendererScan("trusted_op", rendererResults);
    }

    /**
     * reset() runs before the entity IDs are registered, so nothing from an earlier server session
     * in the same process is kept.
     */
    private static void onServerStarted(final ServerStartedEvent event) {
        REPORT.reset();
        REPORT.registerEntityIds(BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .map(ResourceLocation::toString)
                .toList());
        updateVersions();
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            // Only a dedicated server fills the trusted_op scan here, using an empty set. In other
            // environments a client scan arrives through replaceClientRendererScan.
            replaceTrustedRendererScan(RendererDiscoveryReportProcessor.diagnosticSnapshot(Set.of()));
        }
    }

    private static void updateVersions() {
        final Map<String, String> versions = new TreeMap<>();
        ModList.get().getMods().forEach(info -> versions.put(info.getModId(), info.getVersion().toString()));
        REPORT.setModVersions(versions);
    }

    /**
     * Runs once per tick after the tick's work. Whether anything is written is left to flushIfDue.
     */
    private static void onServerTick(final ServerTickEvent.Post event) {
        flush(false);
    }

    /**
     * The forced write comes before reset(), so the last session's data is saved before it is
     * cleared.
     */
    private static void onServerStopped(final ServerStoppedEvent event) {
        flush(true);
        REPORT.reset();
    }

    /**
     * I/O failures are logged as warnings and not rethrown, so a failed write never breaks the
     * tick or stop handlers that call this.
     */
    private static void flush(final boolean force) {
        try {
            if (force) {
                REPORT.flush(FMLPaths.CONFIGDIR.get());
            } else {
                REPORT.flushIfDue(FMLPaths.CONFIGDIR.get());
            }
        } catch (final IOException exception) {
            LOGGER.warn("Unable to write EFPI posture coverage report", exception);
        }
    }

    private NeoForgePostureCoverage() {
    }
}
