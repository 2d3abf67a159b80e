/* J2, J8 and J9: Epic Fight's guard and parry routines and the stamina pre-tick, with the mixins applied, feed posture and PvP stamina; a parried arrow spares its shooter. */
package dev.nire9734.epicfightposture;

import static dev.nire9734.epicfightposture.Arena.*;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import org.junit.jupiter.api.Test;
import yesman.epicfight.api.event.types.entity.TakeDamageEvent;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.guard.GuardSkill;
import yesman.epicfight.skill.guard.ParryingSkill;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * Calls Epic Fight's guard and parry routines directly with a TakeDamageEvent.Income for the
 * defender. It then reads the offender's posture, or the defender's stamina through the player
 * patch. Each test instance creates a new defender, Steve. The regeneration test uses Arena.hit to
 * start the PvP delay and counts server ticks against it.
 */
class DefenseHooksTest {
    private final ServerPlayer defender = player("Steve");

    private static ServerPlayerPatch patch(ServerPlayer player) {
        // Reads the Epic Fight player patch that holds the stamina compared in these tests.
        return EpicFightCapabilities.getEntityPatch(player, ServerPlayerPatch.class);
    }

    /** Epic Fight guarding a hit from the offender with the skill, parrying when advanced. */
    private TakeDamageEvent.Income guard(GuardSkill skill, Entity offender, boolean advanced) {
        // A damage source of type "mob" with the offender as both the direct and the causing
        // entity.
        return guard(skill, new DamageSource(Holder.direct(new DamageType("mob")), offender), advanced);
    }

    private TakeDamageEvent.Income guard(GuardSkill skill, DamageSource source, boolean advanced) {
        // The incoming damage is 4. The 3 passed to guard on the next line is the value the PvP
        // test compares against as max stamina minus 3.
        TakeDamageEvent.Income event = new TakeDamageEvent.Income(patch(defender), source, 4);
        skill.guard(new SkillContainer(skill), null, patch(defender), event, 0, 3, advanced);
        return event;
    }

    @Test
    void parriedAndGuardedMobAttacksCostTheMobPosture() {
        Mob zombie = spawn(EntityType.ZOMBIE);
        guard(new ParryingSkill(), zombie, true);
        // The parry must leave the zombie below its maximum posture. The guard that follows must
        // lower it further.
        float afterParry = posture(zombie).current();
        assertTrue(afterParry < posture(zombie).max());
        guard(new GuardSkill(), zombie, false);
        assertTrue(posture(zombie).current() < afterParry, "a paid guard costs posture too");

        Mob shooter = spawn(EntityType.ZOMBIE);
        // The projectile is built with the ZOMBIE entity type and the shooter as its owner. The
        // source below names the arrow as the direct entity and the shooter as the cause.
        Projectile arrow = new Projectile(EntityType.ZOMBIE, server().overworld(), shooter);
        guard(new ParryingSkill(), new DamageSource(Holder.direct(new DamageType("arrow")), arrow, shooter), true);
        // Null means the shooter never got any posture state.
        assertNull(posture(shooter), "a parried arrow costs its shooter no posture (projectile multiplier 0)");
    }

    @Test
    void pvpGuardsPayTheConfiguredCostsAndAnUnpaidGuardEmptiesTheBar() {
        ServerPlayer attacker = player("Alex");
        guard(new GuardSkill(), attacker, false);
        float afterGuard = patch(defender).getStamina();
        assertTrue(afterGuard < patch(defender).getMaxStamina());
        // The stamina must fall, but not to max minus 3, which shows the mod's configured PvP cost
        // was paid in place of that amount.
        assertNotEquals(patch(defender).getMaxStamina() - 3, afterGuard, 1e-4, "the PvP cost replaces Epic Fight's own");

        // 0.1 stamina is below the PvP cost, so the guard cannot be paid and the bar is set to
        // exactly 0.
        patch(defender).setStamina(0.1F);
        guard(new GuardSkill(), attacker, false);
        assertEquals(0, patch(defender).getStamina(), "the refused PvP cost empties the bar");
    }

    @Test
    void regenerationWaitsOutThePvpDelayWhileDrainsStillApply() {
        ServerPlayer attacker = player("Alex");
        // A player-on-player hit starts the regeneration delay for the defender.
        hit(attacker, defender, 4, 6);
        float afterHit = patch(defender).getStamina();
        ticks(60);
        assertEquals(afterHit, patch(defender).getStamina(), "no regeneration during the delay");
        // Using an item for 5 ticks drains stamina even while regeneration is held back.
        defender.startUsingItem();
        ticks(5);
        defender.stopUsingItem();
        assertTrue(patch(defender).getStamina() < afterHit, "a drain is applied during the delay");
        // After 140 more ticks, 205 in all since the hit, regeneration has resumed above the value
        // right after the hit.
        ticks(140);
        assertTrue(patch(defender).getStamina() > afterHit);
    }
}
