/*
 * Holds side-specific switches and range multipliers, installed from outside, and uses them to
 * gate and scale Combat Evolution's execution checks. Each query picks the client or
 * logical-server supplier from the attacker's level and hands the arithmetic and boolean rules to
 * ExecutionRangePolicy. On any runtime or linkage failure it falls back to Combat Evolution's own
 * range, or refuses PvP. Pairs that are not player against player are never gated here.
 */
package dev.nire9734.epicfightposture;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import yesman.epicfight.api.collider.Collider;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

/**
 * Execution range scaling and PvP gates for Combat Evolution's execution and
 * assassination checks.
 */
public final class ExecutionRange {
    /**
     * Until an install method runs, the multipliers are 0, which disables scaling, and the PvP and
     * assassination switches read false.
     */
    private static volatile DoubleSupplier serverMultiplier = () -> 0.0D;
    private static volatile DoubleSupplier clientMultiplier = () -> 0.0D;
    private static volatile BooleanSupplier serverPvpEnabled = () -> false;
    private static volatile BooleanSupplier clientPvpEnabled = () -> false;

    /**
     * Installs the logical-server and client PvP switches.
     */
    public static void installPvpPolicy(BooleanSupplier server, BooleanSupplier client) {
        serverPvpEnabled = server;
        clientPvpEnabled = client;
    }

    private static volatile BooleanSupplier serverAssassinationEnabled = () -> false;
    private static volatile BooleanSupplier clientAssassinationEnabled = () -> false;

    /** Installs the PvP assassination switches for the logical server and the client. */
    public static void installAssassinationPolicy(BooleanSupplier server, BooleanSupplier client) {
        serverAssassinationEnabled = server;
        clientAssassinationEnabled = client;
    }

    /** Whether a player-versus-player outcome may use assassination. */
    public static boolean allowsAssassination(Entity attacker, Entity target) {
        if (!(attacker instanceof Player) || !(target instanceof Player)) {
            // Anything other than a player attacking a player is allowed; only a player pair
            // reaches the switches below.
            return true;
        }
        if (!allowsExecution(attacker, target)) {
            return false;
        }
        try {
            // Both participants are known players by now, so the player flags are constant true,
            // and PvP has already passed through allowsExecution.
            return ExecutionRangePolicy.allowsAssassination(true, true, true,
                (attacker.level().isClientSide()
                    ? clientAssassinationEnabled : serverAssassinationEnabled).getAsBoolean());
        } catch (RuntimeException | LinkageError failure) {
            return false;
        }
    }

    /** Logical-server gate: EFPI's PvP switch AND vanilla's server PvP rule. */
    public static boolean effectiveServerPvp(boolean efpiEnabled, MinecraftServer server) {
        // A null server counts as vanilla PvP off, so the gate is false.
        return ExecutionRangePolicy.effectivePvp(efpiEnabled, server != null && server.isPvpAllowed());
    }

    /**
     * Client-side PvP switch; false if it cannot be read.
     */
    public static boolean clientPvpEnabled() {
        try {
            return clientPvpEnabled.getAsBoolean();
        } catch (RuntimeException | LinkageError failure) {
            return false;
        }
    }

    /**
     * Whether the attacker may execute the target. Player-versus-player also requires
     * {@link Player#canHarmPlayer}, preserving Minecraft's friendly-fire and team rules.
     */
    public static boolean allowsExecution(Entity attacker, Entity target) {
        if (!(attacker instanceof Player player) || !(target instanceof Player victim)) {
            return true;
        }
        try {
            // Each logical side reads its own PvP switch.
            boolean enabled = attacker.level().isClientSide()
                ? clientPvpEnabled.getAsBoolean()
                : effectiveServerPvp(serverPvpEnabled.getAsBoolean(), attacker.getServer());
            return ExecutionRangePolicy.allowsExecution(
                true, true, enabled, player != victim && player.canHarmPlayer(victim));
        } catch (RuntimeException | LinkageError failure) {
            return false;
        }
    }

    public static void install(DoubleSupplier server, DoubleSupplier client) {
        // Null suppliers become a zero multiplier, so later reads never dereference null.
        serverMultiplier = server == null ? () -> 0.0D : server;
        clientMultiplier = client == null ? () -> 0.0D : client;
    }

    /**
     * Scales Combat Evolution's execution range by the weapon and the configured
     * multiplier. A disabled multiplier leaves the range unchanged.
     */
    public static double scaled(Entity attacker, double combatEvolutionRange) {
        try {
            double multiplier = multiplier(attacker);
            // A zero, negative or NaN multiplier returns the input unchanged without reading the
            // weapon.
            if (!ExecutionRangePolicy.isEnabled(multiplier)) {
                return combatEvolutionRange;
            }
            return ExecutionRangePolicy.range(combatEvolutionRange, multiplier,
                weaponReach(attacker));
        } catch (RuntimeException | LinkageError failure) {
            return combatEvolutionRange;
        }
    }

    /**
     * Like {@link #scaled}, plus a bonus for targets wider than a standard player.
     */
    public static double scaledToTarget(Entity attacker, Entity target, double combatEvolutionRange) {
        try {
            double multiplier = multiplier(attacker);
            if (!ExecutionRangePolicy.isEnabled(multiplier)) {
                return combatEvolutionRange;
            }
            // A null target gives NaN width, which sizeBonus turns into no bonus. For example,
            // base 3 with weapon factor 1.0, multiplier 1 and a target 1.4 wide gives 3 + 0.4 =
            // 3.4.
            double width = target == null ? Double.NaN : target.getBbWidth();
            return ExecutionRangePolicy.range(combatEvolutionRange, multiplier, weaponReach(attacker))
                + ExecutionRangePolicy.sizeBonus(width, multiplier);
        } catch (RuntimeException | LinkageError failure) {
            return combatEvolutionRange;
        }
    }

    private static double multiplier(Entity attacker) {
        if (attacker == null) {
            return 0;
        }
        // A null attacker gives 0, which disables scaling.
        return (attacker.level().isClientSide() ? clientMultiplier : serverMultiplier).getAsDouble();
    }

    /**
     * Reads the main-hand weapon collider by serializing it and taking its center and size lists.
     * A missing capability, collider or tag, or a list shorter than three, yields NaN, which
     * weaponFactor treats as neutral.
     */
    static double weaponReach(Entity attacker) {
        if (attacker instanceof LivingEntity living) {
            CapabilityItem capability = EpicFightCapabilities.getItemStackCapability(living.getMainHandItem());
            if (capability == null) {
                return Double.NaN;
            }
            Collider collider = capability.getWeaponCollider();
            if (collider == null) {
                return Double.NaN;
            }
            CompoundTag tag = collider.serialize(new CompoundTag());
            if (tag == null) {
                return Double.NaN;
            }
            // getList with TAG_DOUBLE gives an empty list when the key is missing or holds another
            // type, so the size check below covers both.
            ListTag center = tag.getList("center", Tag.TAG_DOUBLE);
            ListTag size = tag.getList("size", Tag.TAG_DOUBLE);
            if (center.size() < 3 || size.size() < 3) {
                return Double.NaN;
            }
            return ExecutionRangePolicy.colliderReach(center.getDouble(0), center.getDouble(1),
                center.getDouble(2), size.getDouble(0), size.getDouble(1), size.getDouble(2));
        }
        return Double.NaN;
    }

    private ExecutionRange() {
    }
}
