/* J13: posture reaches the client's store on a hit, as it regenerates and for a new tracker, and leaves it with the entity or on logout. */
package dev.nire9734.epicfightposture;

import static dev.nire9734.epicfightposture.Arena.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.nire9734.epicfightposture.client.ClientPostureStore;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PostureSyncTest {
    /**
     * Disconnecting after each test keeps a client connection and its store entries from carrying
     * into the next test.
     */
    @AfterEach
    void leave() { disconnect(); }

    private static ClientPostureStore.Entry onClient(Mob mob) {
        // The lookup passes both the network id and the UUID, as the removal test below relies on.
        return ClientPostureStore.get(mob.getId(), mob.getUUID());
    }

    @Test
    void hitReachesTheClientAndLeavingOrLoggingOutRemovesIt() {
        ServerPlayer player = connect("Steve");
        Mob zombie = spawn(EntityType.ZOMBIE);
        // A zero delay lets regeneration start right after the hit, so 8 ticks are enough; the
        // finally puts 15 back even if an assertion fails, since other tests count on the 15
        // second delay.
        editServerConfig("delay_seconds = 15.0", "delay_seconds = 0.0");
        try {
            hit(player, zombie, 3, 6);
            assertEquals(posture(zombie).current(), onClient(zombie).current);
            assertEquals(posture(zombie).max(), onClient(zombie).max);
            float afterHit = onClient(zombie).current;
            ticks(8);
            // The client value may lag the server's but must not pass it, because it only changes
            // through syncs.
            assertTrue(onClient(zombie).current > afterHit && onClient(zombie).current <= posture(zombie).current(),
                    "regeneration reaches the client through the periodic sync");
        } finally {
            editServerConfig("delay_seconds = 0.0", "delay_seconds = 15.0");
        }

        Mob other = spawn(EntityType.ZOMBIE);
        hit(player, other, 3, 6);
        // The hit gives the second zombie a client entry first, so its discard has something to
        // remove.
        other.discard();
        assertNull(onClient(other), "the entity left the level");
        assertNotNull(onClient(zombie));
        disconnect();
        assertNull(onClient(zombie), "logging out clears the store");
    }

    @Test
    void newTrackerGetsTheStateButNotOfAnotherEntityWithTheSameId() {
        // The hit lands before any client connects, so the entry can only reach the client with
        // the state sent to a new tracker.
        ServerPlayer player = player("Alex");
        Mob zombie = spawn(EntityType.ZOMBIE);
        hit(player, zombie, 3, 6);
        connect("Steve");
        assertEquals(posture(zombie).current(), onClient(zombie).current);
        // A random UUID with the zombie's id stands for another entity that reuses the same id.
        ClientPostureStore.remove(zombie.getId(), java.util.UUID.randomUUID());
        assertNotNull(onClient(zombie), "a removal for another UUID leaves the entry");
    }
}
