/* J26: server start, the fight's observations and server stop write posture-coverage.json into the mod's config folder. */
package dev.nire9734.epicfightposture;

import static dev.nire9734.epicfightposture.Arena.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.Test;

/**
 * Checks the posture coverage report. The fight is recorded while the server runs, and stopping
 * the server writes the report. The finally block sets the server as current again and re-posts
 * ServerStartedEvent, so the tests that follow in the run still have a started server. After one
 * tick, the rewritten report shows the counters starting from zero.
 */
class CoverageReportTest {
    /**
     * Returns the "entities" object of the report, which is keyed by entity type id such as
     * "minecraft:zombie". It throws if the file has not been written yet.
     */
    static JsonObject entities() throws IOException {
        String text = Files.readString(FMLPaths.CONFIGDIR.get().resolve("epicfight_posture_integration/posture-coverage.json"));
        return JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("entities");
    }

    @Test
    void startFightAndStopAreWrittenIntoTheConfigFolder() throws IOException {
        ServerPlayer player = player("Steve");
        Mob zombie = spawn(EntityType.ZOMBIE);
        breakPosture(player, zombie);
        // Stopping the server is what writes the report read below.
        game().stopServer();
        try {
            JsonObject written = entities();
            JsonObject zombieEntry = written.getAsJsonObject("minecraft:zombie");
            // The zombie's outcomes must include SUPPORTED:READY, and the posture break above must
            // count as at least one confirmed guard break.
            assertTrue(zombieEntry.get("outcomes").toString().contains("SUPPORTED:READY"), zombieEntry.toString());
            assertTrue(zombieEntry.get("guard_breaks_confirmed").getAsInt() >= 1, zombieEntry.toString());
            assertTrue(written.has("minecraft:giant"), "every registered type is named");
        } finally {
            // The server is made current before the start event is posted, so the handlers for
            // that event find it.
            ServerLifecycleHooks.setCurrentServer(server());
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server()));
        }
        ticks(1);
        // The zombie entry is still present after the restart, but its count is back at 0.
        assertEquals(0, entities().getAsJsonObject("minecraft:zombie").get("guard_breaks_confirmed").getAsInt(),
                "a new start writes a fresh report");
    }
}
