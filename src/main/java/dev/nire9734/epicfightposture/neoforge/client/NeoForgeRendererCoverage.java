/*
 * Hands the renderer scan's outcome map to NeoForgePostureCoverage and does nothing when the map
 * is null. Runtime and linkage errors from the coverage side are logged as a warning and
 * swallowed, so a failure there does not reach the caller.
 */
package dev.nire9734.epicfightposture.neoforge.client;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.neoforge.NeoForgePostureCoverage;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Client half of the NeoForge renderer diagnostics: hands the
 * {@code ResourceLocation -> outcome token} map of the renderer scan to the
 * diagnostic state.
 */
public final class NeoForgeRendererCoverage {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static void write(Map<ResourceLocation, String> rendererOutcomes) {
        if (rendererOutcomes == null) {
            return;
        }
        try {
            NeoForgePostureCoverage.replaceClientRendererScan(rendererOutcomes);
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.warn("EFPI could not record NeoForge renderer diagnostics", exception);
        }
    }

    private NeoForgeRendererCoverage() {
    }
}
