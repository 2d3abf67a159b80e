/* J1, J3 and J4: a player's hits drain a zombie's posture, an empty bar breaks into the neutralize stun, and ticks recover and regenerate it. */
package dev.nire9734.epicfightposture;

import static dev.nire9734.epicfightposture.Arena.*;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * JUnit makes a new instance for each test method, so every test gets its own attacking player
 * from the Arena helper.
 */
class MobPostureTest {
    private final ServerPlayer player = player("Steve");

    @Test
    void playerHitDrainsPostureButMobHitsAndHarmlessHitsDoNot() {
        Mob zombie = spawn(EntityType.ZOMBIE);
        // A null state stands for an untouched, full bar, so this is the baseline before any hit
        // lands.
        assertNull(posture(zombie));
        // Each of these three hits differs in one way from the player hit at the end: a mob as
        // attacker, zero as the first number, or attacker and target being the same zombie.
        hit(spawn(EntityType.ZOMBIE), zombie, 3, 6);
        hit(player, zombie, 0, 6);
        hit(zombie, zombie, 3, 6);
        assertNull(posture(zombie), "a mob's hit, a zero-damage hit and self-damage leave posture full");

        // Only the first number differs from the player hit above, so that value alone decides
        // whether posture drains.
        hit(player, zombie, 3, 6);
        PostureEngine.SyncState state = posture(zombie);
        // Strictly between zero and max: one hit must drain the bar without emptying it.
        assertTrue(state.current() < state.max() && state.current() > 0, state.toString());
    }

    @Test
    void emptyBarBreaksIntoNeutralizeThenRecovers() {
        Mob zombie = spawn(EntityType.ZOMBIE);
        breakPosture(player, zombie);
        assertTrue(posture(zombie).broken());
        assertEquals(0f, posture(zombie).current());
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(zombie, LivingEntityPatch.class);
        // The animator's real animation proves the break drives Epic Fight's stun, not only the
        // broken flag.
        assertSame(Animations.BIPED_COMMON_NEUTRALIZED, patch.getAnimator().getPlayerFor(null).getRealAnimation());

        hit(player, zombie, 3, 6);
        assertEquals(0f, posture(zombie).current(), "a broken bar takes no damage");
        // The 80 stun ticks are split in two so the test sees the bar still broken after 40 and
        // recovered after 80.
        ticks(40);
        assertTrue(posture(zombie).broken(), "still broken while the neutralize animation plays");
        ticks(40);
        assertFalse(posture(zombie).broken());
        assertTrue(posture(zombie).current() > 0, "recovering after the stun");
        ticks(60);
        // The 1e-4 tolerance absorbs float rounding from adding regeneration tick by tick.
        assertEquals(posture(zombie).max(), posture(zombie).current(), 1e-4);
    }

    @Test
    void postureRegeneratesOnlyAfterTheDelay() {
        Mob zombie = spawn(EntityType.ZOMBIE);
        hit(player, zombie, 3, 6);
        float afterHit = posture(zombie).current();
        // At 20 ticks a second, 290 ticks is 14.5 seconds, just inside the delay; the next 40
        // ticks bring it to 16.5 seconds, past it.
        ticks(290);
        assertEquals(afterHit, posture(zombie).current(), "no regeneration within the 15 second delay");
        ticks(40);
        assertTrue(posture(zombie).current() > afterHit);
    }
}
