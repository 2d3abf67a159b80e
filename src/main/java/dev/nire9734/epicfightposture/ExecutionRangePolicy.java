/*
 * Pure arithmetic and boolean rules behind execution range scaling and the PvP gates, with no game
 * state. A weapon collider gives a reach, the reach gives a clamped weapon factor, and the base
 * range is multiplied by that factor and a clamped multiplier. Wide targets get a separate size
 * bonus. Every step falls back to a neutral value on non-finite or non-positive input.
 */
package dev.nire9734.epicfightposture;

public final class ExecutionRangePolicy {
    // Reach added to the collider reach before it is compared with REFERENCE_REACH.
    static final double ARM_REACH = 0.75D;

    static final double SWORD_COLLIDER_REACH = 1.05D;

    /**
     * A weapon whose arm-plus-collider reach equals this value has a factor of exactly 1.0.
     */
    static final double REFERENCE_REACH = 1.8D;
    /**
     * With these bounds, a tiny collider still gets a factor of 0.75 and a huge one at most 1.5.
     */
    static final double MIN_WEAPON_FACTOR = 0.75D;
    static final double MAX_WEAPON_FACTOR = 1.5D;

    /** Half-width of a standard player hitbox. */
    static final double STANDARD_HALF_WIDTH = 0.3D;
    static final double MAX_SIZE_BONUS = 3.0D;

    /**
     * A multiplier is clamped into this range before use, though any positive value enables
     * scaling.
     */
    public static final double MIN_MULTIPLIER = 0.5D;
    public static final double MAX_MULTIPLIER = 2.0D;

    /** PvP assassination is disabled by default. */
    public static final boolean DEFAULT_PVP_ASSASSINATION = false;

    /**
     * Conservative reach of an Epic Fight box collider, measured from the entity
     * center; dimensions are half-sizes. Returns NaN if the result is not finite.
     */
    public static double colliderReach(double centerX, double centerY, double centerZ,
                                       double halfX, double halfY, double halfZ) {
        // Distance to the collider center plus its longest half-axis.
        double center = Math.sqrt(centerX * centerX + centerY * centerY + centerZ * centerZ);
        // Absolute values make the sign of a half-size irrelevant. For example, center (0, 0,
        // -0.6) with half-sizes (0.2, 0.2, 0.45) gives 0.6 + 0.45 = 1.05.
        double extent = Math.max(Math.abs(halfX), Math.max(Math.abs(halfY), Math.abs(halfZ)));
        double reach = center + extent;
        return Double.isFinite(reach) ? reach : Double.NaN;
    }

    /**
     * Weapon factor relative to the reference reach, clamped so that neither very
     * small nor oversized colliders dominate. An invalid reach gives a neutral 1.0.
     */
    public static double weaponFactor(double colliderReach) {
        if (!Double.isFinite(colliderReach) || colliderReach <= 0.0D) {
            return 1.0D;
        }
        // For example, reach 1.05 gives (0.75 + 1.05) / 1.8 = 1.0. Reach 2.5 gives 1.81, clamped
        // to 1.5, and reach 0.2 gives 0.53, clamped to 0.75.
        double factor = (ARM_REACH + colliderReach) / REFERENCE_REACH;
        return Math.max(MIN_WEAPON_FACTOR, Math.min(MAX_WEAPON_FACTOR, factor));
    }

    public static boolean isEnabled(double multiplier) {
        return Double.isFinite(multiplier) && multiplier > 0.0D;
    }

    /**
     * Scales the base range by the weapon factor and the clamped multiplier; falls back
     * to the base range when disabled, invalid, or the result is not positive and finite.
     */
    public static double range(double combatEvolutionRange, double multiplier, double colliderReach) {
        if (!isEnabled(multiplier)
            || !Double.isFinite(combatEvolutionRange) || combatEvolutionRange <= 0.0D) {
            return combatEvolutionRange;
        }
        // For example, base 3 with weapon factor 1.5 and multiplier 4, clamped to 2, gives 9. A
        // multiplier of 0.25 is clamped up to 0.5.
        double scaled = combatEvolutionRange * weaponFactor(colliderReach)
            * Math.max(MIN_MULTIPLIER, Math.min(MAX_MULTIPLIER, multiplier));
        return Double.isFinite(scaled) && scaled > 0.0D ? scaled : combatEvolutionRange;
    }

    /**
     * Extra range for targets wider than a standard player, capped at
     * {@link #MAX_SIZE_BONUS}; ordinary players gain nothing.
     */
    public static double sizeBonus(double targetWidth, double multiplier) {
        if (!isEnabled(multiplier) || !Double.isFinite(targetWidth)) {
            return 0.0D;
        }
        // The bonus is how far half the target's width exceeds a player's half-width. Width 1.4
        // gives 0.7 - 0.3 = 0.4, width 0.6 gives 0, and width 10 gives 4.7, capped at 3.
        return Math.max(0.0D, Math.min(MAX_SIZE_BONUS, targetWidth / 2.0D - STANDARD_HALF_WIDTH));
    }

    /** PvP is an all-of gate: both EFPI's switch and vanilla must allow combat. */
    public static boolean effectivePvp(boolean efpiEnabled, boolean vanillaEnabled) {
        return efpiEnabled && vanillaEnabled;
    }

    /** Same as the four-argument form with harm allowed. */
    public static boolean allowsExecution(
        boolean playerAttacker, boolean playerTarget, boolean pvpEnabled) {
        return allowsExecution(playerAttacker, playerTarget, pvpEnabled, true);
    }

    /** Adds Minecraft's player-versus-player friendly-fire result as a further gate. */
    public static boolean allowsExecution(boolean playerAttacker, boolean playerTarget,
                                          boolean pvpEnabled, boolean canHarm) {
        // && binds tighter than ||, so only a player-on-player pair needs both PvP and canHarm;
        // every other pair returns true.
        return !playerAttacker || !playerTarget || pvpEnabled && canHarm;
    }

    /** Player-versus-player assassination needs both PvP and the assassination switch. */
    public static boolean allowsAssassination(
        boolean playerAttacker, boolean playerTarget, boolean pvpAllowed, boolean assassinationEnabled) {
        return !playerAttacker || !playerTarget || pvpAllowed && assassinationEnabled;
    }

    private ExecutionRangePolicy() {
    }
}
