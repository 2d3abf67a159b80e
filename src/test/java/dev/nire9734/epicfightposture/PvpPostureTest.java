/* J7 and J10: a player's hits on another player drain Epic Fight stamina, and an empty bar neutralizes the defender. */
package dev.nire9734.epicfightposture;

import static dev.nire9734.epicfightposture.Arena.*;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

class PvpPostureTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own attacker.
     */
    private final ServerPlayer attacker = player("Alex");

    private static ServerPlayerPatch patch(ServerPlayer player) {
        return EpicFightCapabilities.getEntityPatch(player, ServerPlayerPatch.class);
    }

    @Test
    void hitsDrainStaminaUnlessPvpIsOffOrTheDefenderIsCreative() {
        ServerPlayer defender = player("Steve");
        hit(attacker, defender, 4, 6);
        float afterHit = patch(defender).getStamina();
        // The stamina value goes into the failure message.
        assertTrue(afterHit < patch(defender).getMaxStamina(), "stamina " + afterHit);

        // The next two hits should both be ignored: one while the defender's game mode is
        // switched, one with PvP off; both settings are back before the assertion, so stamina must
        // still equal afterHit.
        defender.setGameMode(true, false);
        hit(attacker, defender, 4, 6);
        defender.setGameMode(false, false);
        server().setPvpAllowed(false);
        hit(attacker, defender, 4, 6);
        server().setPvpAllowed(true);
        assertEquals(afterHit, patch(defender).getStamina(), "creative defenders and servers without PvP are left alone");
    }

    @Test
    void emptyStaminaNeutralizesTheDefenderOnTheNextTick() {
        ServerPlayer defender = player("Steve");
        // The higher coefficient lets at most four hits empty the bar; the loop stops as soon as
        // stamina is zero, and the finally restores the old value.
        editServerConfig("hit_coefficient = 0.75", "hit_coefficient = 2.0");
        try {
            for (int i = 0; i < 4 && patch(defender).getStamina() > 0; i++) hit(attacker, defender, 4, 12);
        } finally {
            editServerConfig("hit_coefficient = 2.0", "hit_coefficient = 0.75");
        }
        assertEquals(0f, patch(defender).getStamina());
        // Right after the emptying hit no animation is playing yet; the neutralize only starts on
        // the next tick.
        assertNull(patch(defender).getAnimator().getPlayerFor(null).getRealAnimation());
        ticks(1);
        assertSame(Animations.BIPED_COMMON_NEUTRALIZED, patch(defender).getAnimator().getPlayerFor(null).getRealAnimation());
        // posture(defender) reads broken for a player as well as for a mob.
        assertTrue(posture(defender).broken());
    }
}
