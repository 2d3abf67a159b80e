/*
 * Keeps one shared static coverage report for the running server and writes it into the config
 * directory. Server start resets the report and registers every entity-type id and the mod
 * versions; on a dedicated server it also adds a renderer snapshot. The static observe methods
 * then record eligibility results, guard breaks and execution events as other code reports them.
 * Each tick end writes only when due, while a client renderer scan or server stop forces a write,
 * and stopping then clears the report. Write failures are logged rather than thrown.
 */
package dev.nire9734.epicfightposture.sync;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.PostureClientConfig;
import dev.nire9734.epicfightposture.PostureCoverageReport;
import dev.nire9734.epicfightposture.PostureExecutionEligibility;
import dev.nire9734.epicfightposture.compat.humanoid.RendererDiscoveryReportProcessor;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@Mod.EventBusSubscriber(modid = "epicfight_posture_integration", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ForgePostureCoverage {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final PostureCoverageReport REPORT = new PostureCoverageReport("forge");

    private ForgePostureCoverage() {
    }

    public static void observe(LivingEntity entity, LivingEntityPatch<?> patch, PostureExecutionEligibility.Result result) {
        // Each record stores the enum names of the status and reason, plus the patch's class name,
        // or "none" when there is no patch.
        REPORT.observe(
                entity.m_6095_().m_204041_().m_205785_().m_135782_().toString(),
                result.status().name(),
                result.reason().name(),
                patch == null ? "none" : patch.getClass().getName());
    }

    public static void observeGuardBreak(LivingEntity entity, boolean confirmed, String reason) {
        REPORT.observeGuardBreak(entity.m_6095_().m_204041_().m_205785_().m_135782_().toString(), confirmed, reason);
    }

    public static void observeEligibilityFailure(LivingEntity entity, LivingEntityPatch<?> patch) {
        // Uses the fixed status PENDING and reason ELIGIBILITY_CHECK_EXCEPTION in place of a
        // Result, so the entity still appears in the report.
        REPORT.observe(
                entity.m_6095_().m_204041_().m_205785_().m_135782_().toString(),
                "PENDING", "ELIGIBILITY_CHECK_EXCEPTION",
                patch == null ? "none" : patch.getClass().getName());
    }

    public static void observeExecution(LivingEntity entity, String event) {
        REPORT.observeExecution(entity.m_6095_().m_204041_().m_205785_().m_135782_().toString(), event);
    }

    public static void replaceClientRendererScan(Map<ResourceLocation, String> rendererResults) {
        // A TreeMap keeps the renderer ids sorted by string, so the written section has a stable
        // order.
        Map<String, String> results = new TreeMap<>();
        rendererResults.forEach((id, value) -> results.put(id.toString(), value));
        // Refreshes the mod versions and captures the HUD visibility setting before replacing the
        // "client" section. The forced flush then writes immediately instead of waiting for the
        // tick timer.
        updateVersions();
        REPORT.setClientHudVisibility(PostureClientConfig.mobHealthBarVisibility().name());
        REPORT.replaceRendererScan("client", results);
        flush(true);
    }

    public static void replaceTrustedRendererScan(Map<String, String> rendererResults) {
        // Does not flush; the "trusted_op" section is written on the next due or forced flush.
        REPORT.replaceRendererScan("trusted_op", rendererResults);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Resets first so that nothing recorded for an earlier server in the same process leaks
        // into this one.
        REPORT.reset();
        REPORT.registerEntityIds(ForgeRegistries.ENTITY_TYPES.getKeys().stream().map(ResourceLocation::toString).toList());
        updateVersions();
        // Only a dedicated server builds the "trusted_op" scan at startup, passing an empty set to
        // diagnosticSnapshot.
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            replaceTrustedRendererScan(RendererDiscoveryReportProcessor.diagnosticSnapshot(Set.of()));
        }
    }

    private static void updateVersions() {
        Map<String, String> versions = new TreeMap<>();
        ModList.get().getMods().forEach(info -> versions.put(info.getModId(), info.getVersion().toString()));
        REPORT.setModVersions(versions);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires in both phases, so filtering to END checks the flush timer once per
        // tick.
        if (event.phase == TickEvent.Phase.END) {
            flush(false);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Forces a final write before the reset so the last observations reach the file.
        flush(true);
        REPORT.reset();
    }

    private static void flush(boolean force) {
        try {
            if (force) {
                REPORT.flush(FMLPaths.CONFIGDIR.get());
            } else {
                REPORT.flushIfDue(FMLPaths.CONFIGDIR.get());
            }
        } catch (IOException exception) {
            LOGGER.warn("Unable to write EFPI posture coverage report", exception);
        }
    }
}
