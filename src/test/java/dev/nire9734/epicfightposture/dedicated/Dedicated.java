/*
 * Test helper for the dedicated-server jobs (their own JVM, fml.dist=DEDICATED_SERVER): three mob
 * types of another mod, a renderer-discovery.json left by an earlier run that approved two of them,
 * then the mod's start; a network tap that keeps the scan requests the linked operator client
 * receives before the mod's handler answers them, and counts the report chunks the server
 * receives; operators joining with that client.
 */
package dev.nire9734.epicfightposture.dedicated;

import dev.nire9734.epicfightposture.Arena;
import dev.nire9734.epicfightposture.NetworkProtocol;
import dev.nire9734.epicfightposture.neoforge.discovery.NeoForgeRendererScanReport;
import dev.nire9734.epicfightposture.neoforge.discovery.NeoForgeRendererScanRequest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;

/**
 * Everything here is static and set up once per JVM, in the class's static initializer.
 */
final class Dedicated {
    /**
     * These registrations run before the static block below, since static initializers run in
     * textual order, so the three types exist before the store is written and the game starts.
     */
    static final EntityType<Mob> KNIGHT = type("knight");
    static final EntityType<Mob> CRAWLER = type("crawler");
    static final EntityType<Mob> BRUTE = type("brute");
    /**
     * STORE is the discovery file the mod reads under the config directory.
     */
    static final Path STORE = FMLPaths.CONFIGDIR.get().resolve("epicfight_posture_integration/renderer-discovery.json");
    /** The installation the launcher makes: its four hosts at 1.0.0 and this mod at its mods.toml version. */
    static final String FINGERPRINT = sha256("combat_evolution=1.0.0\nepicfight=1.0.0\nepicfight_posture_integration=3.3.0\n"
            + "minecraft=1.0.0\nneoforge=1.0.0\n");
    /**
     * Concurrent collections, because payload handlers and the test code may run on different
     * threads.
     */
    static final List<UUID> REQUESTS = new CopyOnWriteArrayList<>();
    static final AtomicInteger CHUNKS = new AtomicInteger();

    static {
        try {
            // ensureInitialized runs Arena's static initializer without starting the game;
            // Arena.game() follows only once the store file is on disk.
            MethodHandles.lookup().ensureInitialized(Arena.class);
            Files.createDirectories(STORE.getParent());
            // One report lists knight and crawler as inspected, knight as a vanilla humanoid and
            // crawler as a vanilla spider; brute appears in none. Its fingerprint is FINGERPRINT,
            // the hash of the mod list above.
            Files.writeString(STORE, """
                    {"reports": [{"operator": "00000000-0000-0000-0000-000000000001", "fingerprint": "%s",
                      "inspected": ["othermod:knight", "othermod:crawler"], "vanillaHumanoid": ["othermod:knight"],
                      "extendedHumanoid": [], "vanillaSpider": ["othermod:crawler"]}]}""".formatted(FINGERPRINT));
        } catch (IOException | IllegalAccessException exception) {
            // A static initializer cannot throw checked exceptions, so they are wrapped; a throw
            // here fails class initialization and with it every test that uses Dedicated.
            throw new IllegalStateException(exception);
        }
        Arena.game();
        // The tap comes after the game starts, because it looks up the handlers the mod registered
        // during start.
        tap();
    }

    @SuppressWarnings("unchecked")
    private static void tap() {
        // Each original handler is looked up before re-registering, so the wrapper can record the
        // payload and then forward to it; the casts are unchecked because the lookup returns an
        // untyped handler.
        PayloadRegistrar registrar = new PayloadRegistrar(NetworkProtocol.VERSION);
        IPayloadHandler<NeoForgeRendererScanRequest> client = (IPayloadHandler<NeoForgeRendererScanRequest>)
                PayloadRegistrar.registration(NeoForgeRendererScanRequest.TYPE.id()).handler();
        registrar.playToClient(NeoForgeRendererScanRequest.TYPE, NeoForgeRendererScanRequest.STREAM_CODEC, (request, context) -> {
            // The nonce is recorded before forwarding, so a test sees the request even if the
            // mod's handler throws.
            REQUESTS.add(request.nonce());
            client.handle(request, context);
        });
        IPayloadHandler<NeoForgeRendererScanReport> server = (IPayloadHandler<NeoForgeRendererScanReport>)
                PayloadRegistrar.registration(NeoForgeRendererScanReport.TYPE.id()).handler();
        registrar.playToServer(NeoForgeRendererScanReport.TYPE, NeoForgeRendererScanReport.STREAM_CODEC, (report, context) -> {
            // Every report payload the server receives counts as one chunk.
            CHUNKS.incrementAndGet();
            server.handle(report, context);
        });
    }

    static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("othermod", path); }

    private static EntityType<Mob> type(String path) {
        return BuiltInRegistries.ENTITY_TYPE.register(id(path), new EntityType<>(0.6F));
    }

    /** A player with the given permission level logs in, playing on this process' client. */
    static ServerPlayer join(String name, int permissionLevel) {
        // The client connection is set before placeNewPlayer, so packets the server sends on join
        // reach this process' client.
        ServerPlayer player = new ServerPlayer(Arena.server().overworld(), name);
        player.setPermissionLevel(permissionLevel);
        Minecraft.getInstance().setConnection(new ClientPacketListener(player), new Player(new Level(true), name), false);
        Arena.server().getPlayerList().placeNewPlayer(player);
        return player;
    }

    /**
     * With no request yet, get(-1) throws IndexOutOfBoundsException.
     */
    static UUID lastRequest() { return REQUESTS.get(REQUESTS.size() - 1); }

    static EntityPatch<?> patchOf(Mob mob) { return EpicFightCapabilities.getEntityPatch(mob, EntityPatch.class); }

    static String store() {
        try {
            // The store is read as it stands on disk now, after whatever the mod has written to
            // it.
            return Files.readString(STORE);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static String sha256(String text) {
        try {
            // The digest of the UTF-8 bytes, as lowercase hex.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this cannot happen in practice.
            throw new IllegalStateException(impossible);
        }
    }

    private Dedicated() {}
}
