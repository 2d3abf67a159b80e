/* J5, J11, J12 and J32: Combat Evolution's executions and their range, with the mixins applied, as the mod shapes them. */
package dev.nire9734.epicfightposture;

import static dev.nire9734.epicfightposture.Arena.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.nire9734.epicfightposture.neoforge.animation.NeoForgePostureAnimations;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.shelmarow.combat_evolution.client.hud.execution.ExecutionHUD;
import net.shelmarow.combat_evolution.key.CEKeyHandler;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.shelmarow.combat_evolution.api.event.OnExecutionStartEvent;
import net.shelmarow.combat_evolution.execution.ExecutionHandler;
import org.junit.jupiter.api.Test;
import yesman.epicfight.api.collider.Collider;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

/**
 * Exercises Combat Evolution's ExecutionHandler against mobs whose posture has been broken,
 * together with the client HUD and key handler. Each test instance creates its own player, Steve,
 * placed along z by Arena. Mobs are moved onto that player's z line at a chosen x gap. Tests
 * discard the mobs they execute and end each execution they start, so leftover targets or locks do
 * not change which mob tryExecute picks. Every server.toml edit, PvP switch and client connection
 * is undone in finally.
 */
class ExecutionTest {
    private final ServerPlayer player = player("Steve");

    private static LivingEntityPatch<?> patch(LivingEntity entity) {
        return EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class);
    }

    private void place(LivingEntity entity, double distance) {
        // Arena places players at x 0, so distance is the exact gap along x.
        entity.setPos(distance, 0, player.position().z());
    }

    /**
     * Spawns the mob 1 block away and breaks its posture. It fails at once if the break did not
     * happen.
     */
    private Mob broken(EntityType<Mob> type) {
        Mob mob = spawn(type);
        place(mob, 1);
        breakPosture(player, mob);
        assertTrue(posture(mob).broken());
        return mob;
    }

    @Test
    void executionLocksABrokenMobWhileCancelledAndUnfinishedStartsReturnToRecovery() {
        Mob cancelled = broken(EntityType.ZOMBIE);
        // The listener stays on the bus for the rest of the run but cancels only for this one mob,
        // which is discarded below.
        NeoForge.EVENT_BUS.addListener(OnExecutionStartEvent.class, event -> {
            if (event.getTarget().getOriginal() == cancelled) event.setCanceled(true);
        });
        assertFalse(ExecutionHandler.tryExecute(player));
        // 120 ticks let the break run out on its own.
        ticks(120);
        assertFalse(posture(cancelled).broken(), "a cancelled execution leaves the break to end as usual");
        cancelled.discard();

        Mob zombie = broken(EntityType.ZOMBIE);
        assertTrue(ExecutionHandler.tryExecute(player));
        // Even after 200 ticks, the execution keeps the posture broken and at 0.
        ticks(200);
        assertTrue(posture(zombie).broken(), "locked while being executed");
        assertEquals(0f, posture(zombie).current());
        // Ending the execution releases the lock before the mob is removed.
        ExecutionHandler.endExecution(zombie);
        zombie.discard();

        Mob timedOut = broken(EntityType.ZOMBIE);
        // Posting the start event without running an execution leaves a start that never
        // completes. After 10 ticks it falls back into recovery.
        NeoForge.EVENT_BUS.post(new OnExecutionStartEvent(patch(player), patch(timedOut)));
        ticks(10);
        assertFalse(posture(timedOut).broken(), "a start that never runs times out into recovery");
    }

    @Test
    void rangeScalesWithWeaponReachUnlessScalingIsOff() {
        Mob zombie = broken(EntityType.ZOMBIE);
        // 2.6 blocks is beyond the range Combat Evolution allows with bare hands.
        place(zombie, 2.6);
        assertFalse(ExecutionHandler.tryExecute(player), "bare hands keep Combat Evolution's range");
        // A weapon whose collider reaches further. The messages below call it a spear.
        player.setMainHandItem(new ItemStack(new CapabilityItem(new Collider(0, 0, 1.5, 0.5, 0.5, 0.5))));
        editServerConfig("execution_range_scaling_enabled = true", "execution_range_scaling_enabled = false");
        try {
            assertFalse(ExecutionHandler.tryExecute(player), "scaling off leaves Combat Evolution's range");
        } finally {
            editServerConfig("execution_range_scaling_enabled = false", "execution_range_scaling_enabled = true");
        }
        // With scaling restored, the same 2.6 blocks is now within range.
        assertTrue(ExecutionHandler.tryExecute(player), "a spear reaches further");
        ExecutionHandler.endExecution(zombie);
        zombie.discard();
        player.setMainHandItem(ItemStack.EMPTY);
    }

    @Test
    void clientHudAndExecutionKeyUseTheServersMultiplier() {
        Player local = new Player(new Level(true), "Steve");
        // The client player and its zombie stand at z -5000, away from the server players that
        // Arena places at z 0 and beyond.
        local.setPos(0, 0, -5000);
        local.setMainHandItem(new ItemStack(new CapabilityItem(new Collider(0, 0, 1.5, 0.5, 0.5, 0.5))));
        Mob near = new Mob(EntityType.ZOMBIE, local.level());
        near.setPos(2.6, 0, -5000);
        local.level().addFreshEntity(near);
        // Before any connection, the HUD uses Combat Evolution's range, so 2.6 blocks shows no
        // execution prompt.
        ExecutionHUD.onPlayerClientTick(local);
        assertFalse(ExecutionHUD.showExecution, "until the server's settings arrive the client keeps Combat Evolution's range");

        ServerPlayer remote = new ServerPlayer(server().overworld(), "Steve");
        remote.setPos(0, 0, -9000);
        // Connecting before placeNewPlayer lets the server's settings sent on join reach this
        // client.
        Minecraft.getInstance().setConnection(new ClientPacketListener(remote), local, false);
        try {
            server().getPlayerList().placeNewPlayer(remote);
            ExecutionHUD.onPlayerClientTick(local);
            assertTrue(ExecutionHUD.showExecution);
            // The key handler still picks the zombie after it moves to 5 blocks.
            near.setPos(5, 0, -5000);
            CEKeyHandler.onKeyInput(local);
            assertSame(near, CEKeyHandler.lastTarget);
        } finally {
            // Clearing the connection keeps the client disconnected for the tests that follow.
            Minecraft.getInstance().setConnection(null, null, false);
        }
    }

    @Test
    void refusedPlayerPairsCannotBeExecutedOrAssassinated() {
        ServerPlayer victim = player("Alex");
        place(victim, 1);
        LivingEntityPatch<?> victimPatch = patch(victim);
        // Assassination between players is refused with the default config.
        assertFalse(ExecutionHandler.isBehindTarget(player, victim, 5), "PvP assassination is off by default");
        // With PvP off, the pair is refused even before the victim is stunned. PvP is switched
        // back on in finally.
        server().setPvpAllowed(false);
        try {
            assertFalse(ExecutionHandler.canExecute(player, patch(player), victim, victimPatch));
        } finally {
            server().setPvpAllowed(true);
        }
        // A neutralize stun on the victim, with PvP back on, makes the pair executable.
        victimPatch.applyStun(yesman.epicfight.world.damagesource.StunType.NEUTRALIZE, 0);
        assertTrue(ExecutionHandler.canExecute(player, patch(player), victim, victimPatch), "allowed pairs still can");
        victim.discard();
    }

    @Test
    void spiderExecutionPlaysTheRegisteredAnimationAndSpidersCannotBeAssassinated() {
        Mob spider = broken(EntityType.SPIDER);
        // Spiders refuse assassination but accept execution, which then plays the registered
        // spider animation.
        assertFalse(ExecutionHandler.tryAssassinate(player));
        assertTrue(ExecutionHandler.tryExecute(player));
        assertNotNull(NeoForgePostureAnimations.SPIDER_EXECUTED);
        assertSame(NeoForgePostureAnimations.SPIDER_EXECUTED, patch(spider).getAnimator().getPlayerFor(null).getRealAnimation());
        ExecutionHandler.endExecution(spider);
        spider.discard();
    }
}
