/* J18 on a dedicated server: at Epic Fight's patch-registry event the ids the stored discovery approves get lightweight humanoid or spider patches, as mod_allowlist and mod_denylist allow, and keep them when the event is posted again. */
package dev.nire9734.epicfightposture.dedicated;

import static dev.nire9734.epicfightposture.Arena.*;
import static dev.nire9734.epicfightposture.dedicated.Dedicated.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeLightweightHumanoidPatch;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeLightweightSpiderPatch;
import dev.nire9734.epicfightposture.neoforge.discovery.NeoForgeEnvironmentFingerprint;
import org.junit.jupiter.api.Test;
import yesman.epicfight.world.capabilities.provider.CommonEntityPatchProvider;

/**
 * Checks, on a dedicated server whose stored discovery matches the running installation's
 * fingerprint, that the knight and crawler types get lightweight humanoid and spider patches, and
 * that re-posting the patch-registry event keeps them. It then edits the server config's denylist
 * and allowlist, re-posts the event after each edit, and checks which patches follow. Only the
 * last allowlist edit sits in the finally block, so the allowlist is emptied again even when an
 * assertion inside the try fails.
 */
class DedicatedPatchRegistryTest {
    /**
     * Edits the server config and then re-posts the patch-registry event, so each list change is
     * seen by a fresh registration before the next spawn is checked.
     */
    static void reregister(String from, String to) {
        editServerConfig(from, to);
        CommonEntityPatchProvider.INSTANCE.registerEntityPatches();
    }

    @Test
    void storedApprovalsGetPatchesAsTheModListsAllow() {
        // The approvals depend on this match: the stored report must belong to the running
        // installation.
        assertEquals(FINGERPRINT, NeoForgeEnvironmentFingerprint.current(), "the stored report's installation");
        assertInstanceOf(NeoForgeLightweightHumanoidPatch.class, patchOf(spawn(KNIGHT)));
        assertInstanceOf(NeoForgeLightweightSpiderPatch.class, patchOf(spawn(CRAWLER)));
        // A second posting of the registry event must not drop the patches the first posting
        // assigned.
        CommonEntityPatchProvider.INSTANCE.registerEntityPatches();
        assertInstanceOf(NeoForgeLightweightHumanoidPatch.class, patchOf(spawn(KNIGHT)), "kept when the event is posted again");
        assertInstanceOf(NeoForgeLightweightSpiderPatch.class, patchOf(spawn(CRAWLER)), "kept when the event is posted again");
        try {
            // A denylist naming othermod takes the humanoid patch away from the knight, and
            // emptying the list again gives it back.
            reregister("mod_denylist = []", "mod_denylist = [\"othermod\"]");
            assertFalse(patchOf(spawn(KNIGHT)) instanceof NeoForgeLightweightHumanoidPatch);
            reregister("mod_denylist = [\"othermod\"]", "mod_denylist = []");
            assertInstanceOf(NeoForgeLightweightHumanoidPatch.class, patchOf(spawn(KNIGHT)));
            // An allowlist naming only thirdmod leaves the crawler unpatched, so a non-empty
            // allowlist shuts out every mod it does not list.
            reregister("mod_allowlist = []", "mod_allowlist = [\"thirdmod\"]");
            assertFalse(patchOf(spawn(CRAWLER)) instanceof NeoForgeLightweightSpiderPatch);
        } finally {
            reregister("mod_allowlist = [\"thirdmod\"]", "mod_allowlist = []");
        }
        // Checked after the finally block, so this shows the spider patch returns once the
        // allowlist is empty again.
        assertInstanceOf(NeoForgeLightweightSpiderPatch.class, patchOf(spawn(CRAWLER)));
    }
}
