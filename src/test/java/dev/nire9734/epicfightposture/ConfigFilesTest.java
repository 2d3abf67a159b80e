/* J16: the constructor creates the mod's config folder with server.toml and client.toml, and edits of server.toml change the fight. */
package dev.nire9734.epicfightposture;

import static dev.nire9734.epicfightposture.Arena.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/**
 * Checks the config files the mod creates and how edits to server.toml change posture. JUnit
 * builds a new instance for each test method, so each test adds its own player, 20 blocks further
 * along z than the previous one. Each edit is undone with its exact text so that later matches
 * still find the defaults.
 */
class ConfigFilesTest {
    private final ServerPlayer player = player("Steve");

    @Test
    void bothFilesAreCreatedInTheModsFolder() throws Exception {
        Path folder = FMLPaths.CONFIGDIR.get().resolve("epicfight_posture_integration");
        // readAllLines(...).toString() joins the lines as "[a, b, ...]", so a single contains
        // check searches the whole file.
        assertTrue(Files.readAllLines(folder.resolve("server.toml")).toString().contains("attack_posture_damage_multiplier = 1.0"));
        assertTrue(Files.isRegularFile(folder.resolve("client.toml")));
    }

    @Test
    void editedMultiplierAndBlacklistChangeTheResultAndBadEntriesAreSkipped() {
        Mob zombie = spawn(EntityType.ZOMBIE);
        editServerConfig("attack_posture_damage_multiplier = 1.0", "attack_posture_damage_multiplier = 0.0");
        hit(player, zombie, 3, 6);
        // The multiplier is restored before the assertion, so a failure does not leave 0.0 in the
        // file for the next test.
        editServerConfig("attack_posture_damage_multiplier = 0.0", "attack_posture_damage_multiplier = 1.0");
        assertNull(posture(zombie), "a multiplier of 0 turns attack posture off");

        // The invalid id sits in front of the valid one. The zombie must still be blacklisted, so
        // a bad entry is skipped rather than discarding the whole list.
        editServerConfig("entity_blacklist = []", "entity_blacklist = [\"Not An Id!\", \"minecraft:zombie\"]");
        try {
            hit(player, zombie, 3, 6);
            assertNull(posture(zombie), "the valid entry still blacklists zombies");
        } finally {
            editServerConfig("entity_blacklist = [\"Not An Id!\", \"minecraft:zombie\"]", "entity_blacklist = []");
        }
        hit(player, zombie, 3, 6);
        // After the blacklist is cleared, the same hit creates posture state for the zombie that
        // had none before.
        assertNotNull(posture(zombie));
    }
}
