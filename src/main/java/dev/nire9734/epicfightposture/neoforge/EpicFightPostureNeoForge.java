/*
 * Mod entry point that NeoForge constructs with the mod event bus and container. It first ensures
 * the config subdirectory exists, then registers the common config under the mod's subfolder. On
 * the physical client only, it also registers the client config and its client-side registration.
 * It then wires network payloads, server settings sync, renderer discovery, automatic
 * compatibility and server events. Finally it gives ExecutionRange paired server and client
 * suppliers from NeoForgeServerSettings for the range multiplier, the PvP policy and the PvP
 * assassination policy.
 */
package dev.nire9734.epicfightposture.neoforge;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.ExecutionRange;
import dev.nire9734.epicfightposture.NeoForgePostureServerEvents;
import dev.nire9734.epicfightposture.neoforge.client.NeoForgeClientConfigRegistration;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeAutoCompatibility;
import dev.nire9734.epicfightposture.neoforge.discovery.NeoForgeRendererDiscoveryServer;
import dev.nire9734.epicfightposture.neoforge.network.NeoForgePostureNetworking;
import dev.nire9734.epicfightposture.neoforge.network.NeoForgeServerSettingsSync;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod("epicfight_posture_integration")
public final class EpicFightPostureNeoForge {
    public static final String MODID = "epicfight_posture_integration";
    private static final Logger LOGGER = LogUtils.getLogger();

    public EpicFightPostureNeoForge(final IEventBus modBus,
                                    final ModContainer modContainer) {
        prepareConfigDirectory();
        // The path is relative to the game's config directory. The common-type spec is stored in a
        // file named server.toml.
        modContainer.registerConfig(ModConfig.Type.COMMON, NeoForgePostureConfig.SPEC,
                MODID + "/server.toml");
        // FMLEnvironment.dist is the physical side, so a dedicated server never registers
        // client.toml or runs the client registration.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modContainer.registerConfig(ModConfig.Type.CLIENT,
                    NeoForgePostureClientConfig.SPEC,
                    MODID + "/client.toml");
            NeoForgeClientConfigRegistration.register(modContainer);
        }
        // The listener's event type is inferred from the parameter of registerPayloads.
        modBus.addListener(NeoForgePostureNetworking::registerPayloads);
        NeoForgeServerSettingsSync.register(modBus);
        NeoForgeRendererDiscoveryServer.bootstrap();
        NeoForgeAutoCompatibility.register();
        NeoForgePostureServerEvents.register();
        // Method references are passed, so ExecutionRange reads the current setting each time it
        // calls them rather than a value fixed at startup.
        ExecutionRange.install(NeoForgeServerSettings::serverExecutionRangeMultiplier,
                NeoForgeServerSettings::clientExecutionRangeMultiplier);
        ExecutionRange.installPvpPolicy(NeoForgeServerSettings::serverPvpEnabled,
                NeoForgeServerSettings::clientPvpEnabled);
        ExecutionRange.installAssassinationPolicy(
                NeoForgeServerSettings::serverPvpAssassinationEnabled,
                NeoForgeServerSettings::clientPvpAssassinationEnabled);
    }

    /**
     * Creates the mod's config subdirectory before the config files are
     * registered. A failure is logged and startup continues.
     */
    private static void prepareConfigDirectory() {
        final Path directory = FMLPaths.CONFIGDIR.get().resolve(MODID);
        try {
            Files.createDirectories(directory);
        } catch (final IOException exception) {
            LOGGER.warn("Failed to prepare EFPI config directory {}", directory, exception);
        }
    }
}
