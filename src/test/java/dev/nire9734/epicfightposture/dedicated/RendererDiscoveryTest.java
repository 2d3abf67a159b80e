/*
 * J21-J25 on a dedicated server: operators logging in or promoted are asked for a scan; the
 * operator client answers with its recorded scan in chunks, which is stored, registered and patches
 * live mobs, with a notice to the operator; a client with automatic compatibility off does not
 * answer, and the refusals the server checks; the reload rescan cooldown; and a restart's
 * bootstrap reading the stored targets back.
 */
package dev.nire9734.epicfightposture.dedicated;

import static dev.nire9734.epicfightposture.Arena.*;
import static dev.nire9734.epicfightposture.dedicated.Dedicated.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.nire9734.epicfightposture.compat.humanoid.RendererDiscoveryStore;
import dev.nire9734.epicfightposture.compat.humanoid.RendererDiscoveryUpload;
import dev.nire9734.epicfightposture.neoforge.client.NeoForgeRendererDiscoveryClient;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeLightweightHumanoidPatch;
import dev.nire9734.epicfightposture.neoforge.discovery.NeoForgeRendererScanReport;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PermissionsChangedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/**
 * Drives the discovery exchange between a dedicated server and an operator client through helper
 * hooks. REQUESTS holds the nonce of each scan request the server sends, CHUNKS counts the report
 * chunks the client sends back, and store() reads the saved discovery text. The tests share one
 * server, so each one reads a counter before acting and asserts on the difference. The refusal
 * cases build NeoForgeRendererScanReport packets by hand around the newest request's nonce. The
 * automatic compatibility flag is switched back in a finally block.
 */
class RendererDiscoveryTest {
    /**
     * The exact chat line a refused upload produces. It is compared whole, so any change in
     * wording breaks the refusal assertions.
     */
    private static final String FAILED = "[Epic Fight Posture Integration] Renderer discovery failed. See server log.";

    /**
     * Posts the event with the new and the old level before applying the new level. A scan is
     * asked for only when a player rises to level 2 or above from below it.
     */
    static void promote(ServerPlayer player, int level) {
        NeoForge.EVENT_BUS.post(new PermissionsChangedEvent(player, level, player.getPermissionLevel()));
        player.setPermissionLevel(level);
    }

    /**
     * Forges one report chunk about brute with a chosen nonce, fingerprint, index and count. Tests
     * use it to send an unknown nonce, a repeated chunk or a bad fingerprint.
     */
    static void send(UUID nonce, String fingerprint, int index, int count) {
        PacketDistributor.sendToServer(new NeoForgeRendererScanReport(nonce, fingerprint,
                new RendererDiscoveryUpload.Chunk<>(index, count, List.of(id("brute")), List.of(id("brute")), List.of(), List.of())));
    }

    /**
     * Returns the text of the newest chat message, and throws if the player has received none.
     */
    static String lastMessage(ServerPlayer player) {
        return player.receivedMessages().get(player.receivedMessages().size() - 1).getString();
    }

    @Test
    void operatorsLoggingInOrPromotedAreAskedForAScan() {
        int asked = REQUESTS.size();
        ServerPlayer guest = join("Guest", 0);
        assertEquals(asked, REQUESTS.size(), "a player below level 2 is not asked");
        // Rising from 0 to 2 sends one request. Rising from 2 to 4 below sends none, because the
        // player was already an operator.
        promote(guest, 2);
        assertEquals(asked + 1, REQUESTS.size());
        promote(guest, 4);
        assertEquals(asked + 1, REQUESTS.size(), "already an operator");
        join("Admin", 2);
        assertEquals(asked + 2, REQUESTS.size());
        // Each request carries a fresh nonce, so the promoted guest's nonce differs from the
        // admin's.
        assertNotEquals(REQUESTS.get(asked), lastRequest());
    }

    @Test
    void operatorScanIsStoredRegisteredAndPatchesLiveMobs() {
        Mob brute = spawn(BRUTE);
        assertFalse(patchOf(brute) instanceof NeoForgeLightweightHumanoidPatch);
        Set<ResourceLocation> inspected = new HashSet<>(Set.of(id("brute")));
        // 1,501 inspected ids are too many for one chunk, and the chunk count below checks that
        // the upload was split.
        for (int i = 0; i < 1500; i++) inspected.add(ResourceLocation.fromNamespaceAndPath("scannedmod", "mob_" + i));
        // The recorded scan is what the operator client answers with when the server asks at
        // login.
        NeoForgeRendererDiscoveryClient.record(inspected, Set.of(id("brute")), Set.of(), Set.of());
        int chunks = CHUNKS.get();
        ServerPlayer operator = join("Operator", 2);

        assertTrue(CHUNKS.get() - chunks > 1, "split into chunks");
        assertTrue(store().contains("\"othermod:brute\""), store());
        assertInstanceOf(NeoForgeLightweightHumanoidPatch.class, patchOf(brute), "the live mob is patched");
        assertTrue(lastMessage(operator).startsWith("[Epic Fight Posture Integration] Compatibility updated: 1 mob types enabled"),
                lastMessage(operator));

        // Reading the store back as a restart would returns the approvals stored before (knight,
        // crawler) plus the newly approved brute.
        RendererDiscoveryStore.ActiveTargets restarted = RendererDiscoveryStore.bootstrap(FINGERPRINT, FMLPaths.CONFIGDIR.get());
        assertEquals(Set.of(id("knight"), id("brute")), restarted.vanillaHumanoid());
        assertEquals(Set.of(id("crawler")), restarted.vanillaSpider());
    }

    @Test
    void disabledClientWrongNonceMalformedChunkBadFingerprintAndNonOperatorAreRefused() {
        editServerConfig("automatic_compatibility = true", "automatic_compatibility = false");
        try {
            refusals();
        } finally {
            editServerConfig("automatic_compatibility = false", "automatic_compatibility = true");
        }
    }

    /** With automatic compatibility off the client leaves each request unanswered; a client of another make sends the chunks. */
    private static void refusals() {
        int chunks = CHUNKS.get();
        // Joining as an operator still sends a request, but the disabled client leaves it
        // unanswered, so the chunk count stays the same.
        ServerPlayer operator = join("Checker", 2);
        assertEquals(chunks, CHUNKS.get(), "a client with automatic compatibility off does not answer");
        String stored = store();
        // A random nonce matches no outstanding request, so the operator gets no message.
        send(UUID.randomUUID(), FINGERPRINT, 0, 1);
        assertTrue(operator.receivedMessages().isEmpty(), "an unknown nonce is only logged");
        // Two chunks that both claim index 0 of 2 form a duplicate, and the second one ends the
        // upload with FAILED.
        send(lastRequest(), FINGERPRINT, 0, 2);
        send(lastRequest(), FINGERPRINT, 0, 2);
        assertEquals(FAILED, lastMessage(operator), "a duplicate chunk");
        // Demoting and promoting again sends a new request, which gives the next refusal case a
        // fresh nonce.
        promote(operator, 0);
        promote(operator, 2);
        send(lastRequest(), "not-a-fingerprint", 0, 1);
        assertEquals(FAILED, lastMessage(operator));
        // Exactly two messages so far: one for the duplicate chunk and one for the bad
        // fingerprint.
        assertEquals(2, operator.receivedMessages().size());
        promote(operator, 0);
        promote(operator, 2);
        // The level is set directly, without posting the event, so the request stays outstanding
        // while its sender is no longer an operator.
        operator.setPermissionLevel(1);
        send(lastRequest(), FINGERPRINT, 0, 1);
        assertEquals(2, operator.receivedMessages().size(), "no longer an operator");
        // None of the refused uploads changed what was stored.
        assertEquals(stored, store());
    }

    @Test
    void rescanAfterAResourceReloadWaitsForTheCooldown() {
        join("Reloader", 2);
        int asked = REQUESTS.size();
        NeoForgeRendererDiscoveryClient.requestServerRescanAfterReload();
        // The second call comes straight after the first and is held back by the cooldown, so only
        // one request goes out.
        NeoForgeRendererDiscoveryClient.requestServerRescanAfterReload();
        assertEquals(asked + 1, REQUESTS.size());
        // After 19 ticks the window of 20 ticks has not yet passed, so this call is refused. One
        // more tick opens it.
        ticks(19);
        NeoForgeRendererDiscoveryClient.requestServerRescanAfterReload();
        assertEquals(asked + 1, REQUESTS.size(), "within 20 ticks");
        ticks(1);
        NeoForgeRendererDiscoveryClient.requestServerRescanAfterReload();
        assertEquals(asked + 2, REQUESTS.size());
    }
}
