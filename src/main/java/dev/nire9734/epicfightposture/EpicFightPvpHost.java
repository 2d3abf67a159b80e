/*
 * Supplies the PvP posture engine with Epic Fight player state: stamina reads and writes,
 * action-tick resets, stun armor, guard-break and execution status, and the neutralize stun. Every
 * player access goes through the server player patch. A missing patch turns reads into 0 or false
 * and writes into no-ops. Enablement, settings and stun armor come from suppliers given at
 * construction and are read fresh on each call.
 */
package dev.nire9734.epicfightposture;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.entity.player.Player;
import net.shelmarow.combat_evolution.execution.ExecutionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;
import yesman.epicfight.world.damagesource.StunType;

public final class EpicFightPvpHost implements PvpPostureEngine.Host<Player> {
    private static final Logger LOGGER = LoggerFactory.getLogger("Epic Fight Posture Integration");
    private final BooleanSupplier enabled;
    private final Supplier<PvpPostureEngine.Settings> settings;
    private final ToDoubleFunction<Player> stunArmor;

    public EpicFightPvpHost(BooleanSupplier enabled, Supplier<PvpPostureEngine.Settings> settings,
                            ToDoubleFunction<Player> stunArmor) {
        this.enabled = enabled;
        this.settings = settings;
        this.stunArmor = stunArmor;
    }

    /**
     * Any lookup failure except a VirtualMachineError becomes null, which every caller treats as
     * "no Epic Fight state".
     */
    private static ServerPlayerPatch patch(Player player) {
        try {
            return EpicFightCapabilities.getEntityPatch(player, ServerPlayerPatch.class);
        } catch (VirtualMachineError fatal) {
            throw fatal;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public boolean isEnabled() {
        return this.enabled.getAsBoolean();
    }

    @Override
    public boolean isAlive(Player player) {
        // Creative and spectator players, and players at zero health, count as not alive.
        return player.isAlive() && !player.isCreative() && !player.isSpectator()
            && player.getHealth() > 0.0F;
    }

    @Override
    public float maxStamina(Player player) {
        ServerPlayerPatch patch = patch(player);
        return patch == null ? 0.0F : patch.getMaxStamina();
    }

    @Override
    public float stamina(Player player) {
        ServerPlayerPatch patch = patch(player);
        return patch == null ? 0.0F : patch.getStamina();
    }

    @Override
    public void setStamina(Player player, float amount) {
        ServerPlayerPatch patch = patch(player);
        if (patch != null) {
            patch.setStamina(amount);
        }
    }

    @Override
    public void resetActionTick(Player player) {
        ServerPlayerPatch patch = patch(player);
        if (patch != null) {
            patch.resetActionTick();
        }
    }

    @Override
    public float stunArmor(Player player) {
        // Narrowed from the supplier's double to float on each call.
        return (float) this.stunArmor.applyAsDouble(player);
    }

    @Override
    public PvpPostureEngine.Settings settings() {
        return this.settings.get();
    }

    @Override
    public boolean applyNeutralize(Player player) {
        ServerPlayerPatch patch = patch(player);
        if (patch == null) {
            return false;
        }
        // Stop any item use before applying the neutralize stun.
        if (player.isUsingItem()) {
            player.stopUsingItem();
        }
        try {
            // The short-circuit skips the animation check when Epic Fight refuses the stun.
            boolean active = patch.applyStun(StunType.NEUTRALIZE, 0.0F)
                // Only counts once a guard-break animation is actually playing.
                && isGuardBreakActive(player);
            if (!active) {
                // A rejection is reported under a single hook name, so only the first one is
                // logged. Thrown failures below are instead warned on every occurrence.
                HookGuard.report("PvP neutralize rejected", new IllegalStateException(
                    "No confirmed guard-break animation for " + player.getGameProfile().getName()));
            }
            return active;
        } catch (VirtualMachineError fatal) {
            throw fatal;
        } catch (Throwable failure) {
            LOGGER.warn("PvP neutralize threw for {}",
                player.getGameProfile().getName(), failure);
            return false;
        }
    }

    @Override
    public boolean isGuardBreakActive(Player player) {
        ServerPlayerPatch patch = patch(player);
        if (patch == null) {
            return false;
        }
        try {
            // The guard-break test uses the animation actually running, taken with
            // getRealAnimation from the animator's current player.
            AnimationPlayer current = patch.getAnimator().getPlayerFor(null);
            return current != null && ExecutionHandler.isTargetGuardBreak(
                current.getRealAnimation(), patch);
        } catch (VirtualMachineError fatal) {
            throw fatal;
        } catch (Throwable failure) {
            HookGuard.report("PvP guard break detection", failure);
            return false;
        }
    }

    @Override
    public boolean isBeingExecuted(Player player) {
        try {
            return ExecutionHandler.isExecutingTarget(player, player);
        } catch (VirtualMachineError fatal) {
            throw fatal;
        } catch (Throwable failure) {
            HookGuard.report("PvP execution detection", failure);
            return false;
        }
    }
}
