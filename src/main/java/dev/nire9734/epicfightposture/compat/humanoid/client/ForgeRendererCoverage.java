/*
 * Passes client renderer scan results to ForgePostureCoverage, ignoring null input and logging,
 * instead of rethrowing, any RuntimeException or LinkageError, so a failing coverage call never
 * breaks the caller.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.sync.ForgePostureCoverage;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Hands client renderer scan results to the Forge posture coverage diagnostics.
 */
public final class ForgeRendererCoverage {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static void write(final Map<ResourceLocation, String> results) {
        if (results == null) return;
        try {
            ForgePostureCoverage.replaceClientRendererScan(results);
        } catch (final RuntimeException | LinkageError exception) {
            LOGGER.warn("EFPI could not record Forge renderer diagnostics", exception);
        }
    }

    private ForgeRendererCoverage() {
    }
}
