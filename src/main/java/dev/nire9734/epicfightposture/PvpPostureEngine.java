/*
 * Turns player-vs-player hits, parries and guards into stamina loss, and turns an emptied bar into
 * a neutralized state. The event methods compute a cost, scale it to the player's bar and drain it
 * through the Host, which owns all real stamina and world state. Guard payments instead go through
 * replacesGuardCost, guardCost and afterGuardPayment. tick must run every game tick for each
 * player: it carries out pending neutralizes, follows breaks to their end, counts down the
 * regeneration delay and drops the State once nothing is left.
 */
package dev.nire9734.epicfightposture;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loader-free player-vs-player posture policy. Hits, guards and parries drain the player's stamina
 * bar, and emptying it neutralizes that player.
 */
public final class PvpPostureEngine<P> {

    public static final boolean DEFAULT_ENABLED = true;

    /**
     * Raw costs are expressed against {@code referenceMax} points and scaled to the player's
     * maximum stamina, so the same cost drains the same fraction of any bar.
     */
    public record Settings(float referenceMax, int regenDelayTicks, float hitCoefficient, float guardAttacker,
            float guardDefender, float impactAttacker, float impactDefender, float parryAttacker, float armorDivisor,
            float projectileMultiplier) {}

    public interface Host<P> {
        boolean isEnabled();
        boolean isAlive(P player);
        float maxStamina(P player);
        float stamina(P player);
        void setStamina(P player, float value);
        void resetActionTick(P player);
        float stunArmor(P player);
        Settings settings();
        boolean applyNeutralize(P player);
        boolean isGuardBreakActive(P player);
        boolean isBeingExecuted(P player);
    }

    /**
     * The reference bar is 100 points and regeneration waits 100 ticks after a drain. The
     * projectile multiplier is 0, so projectile parries and guards drain nothing here and
     * replacesGuardCost is false for every projectile.
     */
    public static final Settings DEFAULT_SETTINGS = new Settings(
            100.0F, 100, 0.75F, 2.0F, 5.0F, 3.0F, 3.0F, 6.0F, 20.0F, 0.0F);

    private final Host<P> host;
    /**
     * delay counts the ticks left before regeneration. pending marks a bar that drain emptied,
     * which tick will neutralize. awaitingNativeBreak marks a failed guard payment whose break is
     * checked next tick. ownsBreak means a break this engine follows is still open.
     */
    private static final class State {
        int delay;
        boolean pending;
        boolean awaitingNativeBreak;
        boolean ownsBreak;
    }
    /**
     * Entries vanish once a player object is otherwise unreachable. WeakHashMap is not
     * synchronized, so all calls must come from one thread.
     */
    private final Map<P, State> states = new WeakHashMap<>();

    public PvpPostureEngine(Host<P> host) { this.host = host; }

    public boolean eligible(P player) {
        return player != null
                && host.isEnabled()
                && host.isAlive(player)
                && host.maxStamina(player) > 0.0f;
    }

    /**
     * Creates the entry on demand. Read-only queries use states.get instead, so they never add
     * entries for untouched players.
     */
    private State state(P player) { return states.computeIfAbsent(player, p -> new State()); }

    /**
     * Whether this player may currently take posture damage. A player with a pending or awaited
     * break, an active guard break, or who is being executed takes none.
     */
    public boolean accepts(P player) {
        if (!eligible(player)) return false;
        State state = states.get(player);
        return (state == null || (!state.pending && !state.awaitingNativeBreak))
                && !host.isGuardBreakActive(player)
                && !host.isBeingExecuted(player);
    }

    public PostureEngine.SyncState snapshot(P player) {
        if (!eligible(player)) return null;
        State state = states.get(player);
        return new PostureEngine.SyncState(
                host.stamina(player),
                host.maxStamina(player),
                host.isGuardBreakActive(player) || (state != null && state.pending) || host.isBeingExecuted(player));
    }

    private float mitigate(P player, float damage, Settings config) {
        float armor = host.stunArmor(player);
        if (!Float.isFinite(armor)) armor = 0.0f;
        // Divides by 1 + armor / armorDivisor. With armor 20 and divisor 20, a cost of 10 becomes
        // 5. Non-finite or negative armor counts as 0 and leaves the cost unchanged.
        return damage / (1.0f + Math.max(0.0f, armor) / config.armorDivisor());
    }

    private float converted(P player, float referenceCost, Settings config) {
        // Scales a cost from referenceMax points to this player's bar and clamps negatives to 0. A
        // cost of 8 on a 50-point bar with referenceMax 100 drains 4.
        return Math.max(0.0f, referenceCost) * host.maxStamina(player) / config.referenceMax();
    }

    public void onHit(P defender, float health, float maxHealth, float actualLoss, float postureImpact) {
        if (!accepts(defender)) return;
        Settings config = host.settings();
        // PostureBalance receives the defender's own max stamina. Its result is therefore only
        // armor-mitigated and is not passed through converted.
        float cost = PostureBalance.attackPostureDamage(
                host.maxStamina(defender), maxHealth, health, actualLoss, postureImpact, config.hitCoefficient());
        drain(defender, mitigate(defender, cost, config));
    }

    public void onParried(P attacker, float postureImpact, boolean projectile) {
        if (!accepts(attacker)) return;
        Settings config = host.settings();
        // The parried attacker pays with no armor mitigation. Impact 2 and parryAttacker 6 give 12
        // reference points. A projectile under multiplier 0 gives 0, which drain ignores.
        float raw = postureImpact * config.parryAttacker() * (projectile ? config.projectileMultiplier() : 1.0f);
        drain(attacker, converted(attacker, raw, config));
    }

    public void onGuarded(P attacker, P defender, float postureImpact, boolean projectile, boolean impact) {
        // The defender only has to be eligible, while the attacker must currently accept damage.
        // Self-hits drain nothing.
        if (!eligible(defender) || !accepts(attacker) || attacker == defender) return;
        Settings config = host.settings();
        float base = impact ? config.impactAttacker() : config.guardAttacker();
        drain(attacker, converted(attacker, postureImpact * base * (projectile ? config.projectileMultiplier() : 1.0f), config));
    }

    /**
     * Whether the PvP engine replaces the guard cost for this pair. Projectiles are only replaced
     * while their multiplier is positive; self-hits never are.
     */
    public boolean replacesGuardCost(P attacker, P defender, boolean projectile) {
        return attacker != defender
                && eligible(attacker)
                && eligible(defender)
                && (!projectile || host.settings().projectileMultiplier() > 0.0f);
    }

    public float guardCost(P defender, float postureImpact, boolean projectile, boolean impact) {
        Settings config = host.settings();
        float base = impact ? config.impactDefender() : config.guardDefender();
        float raw = postureImpact * base * (projectile ? config.projectileMultiplier() : 1.0f);
        // Does no eligibility check of its own. Impact 2 with guardDefender 5 gives 10 reference
        // points, which stays 10 with no armor on a 100-point bar.
        return converted(defender, mitigate(defender, raw, config), config);
    }

    private void delay(P player) {
        // Math.max keeps a longer delay that is already running instead of shortening it.
        state(player).delay = Math.max(state(player).delay, host.settings().regenDelayTicks());
        host.resetActionTick(player);
    }

    /**
     * Settles a guard payment. A rejected payment for lack of stamina, or a payment that emptied the
     * bar, clamps stamina to zero, delays regeneration and waits for the native guard break; the
     * guard then fails. Any other spent payment only delays regeneration.
     */
    public boolean afterGuardPayment(P defender, float before, boolean reportedPaid, boolean materialUnavailable) {
        if (!eligible(defender)) return reportedPaid;
        float after = host.stamina(defender);
        // A guard fails in two cases: it was refused for lack of stamina, or it was paid and left
        // the bar at or below 0. Clearing pending hands the break to the native guard break, so
        // tick does not also neutralize.
        if ((!reportedPaid && materialUnavailable) || (reportedPaid && after < before && after <= 0.0f)) {
            host.setStamina(defender, 0.0f);
            delay(defender);
            State state = state(defender);
            state.pending = false;
            // The native guard break is checked on the next tick.
            state.awaitingNativeBreak = true;
            return false;
        }
        if (reportedPaid && after < before) delay(defender);
        return reportedPaid;
    }

    private void drain(P player, float points) {
        // Rechecking accepts skips further drains once pending is set, so several hits in one tick
        // neutralize only once. NaN, infinite and non-positive costs are ignored.
        if (!Float.isFinite(points) || points <= 0.0f || !accepts(player)) return;
        host.setStamina(player, Math.max(0.0f, host.stamina(player) - points));
        delay(player);
        // Stamina is read back from the Host, so any adjustment the Host makes in setStamina
        // decides whether the bar counts as empty.
        if (host.stamina(player) <= 0.0f) state(player).pending = true;
    }

    public boolean blocksRegeneration(P player) {
        if (!eligible(player)) return false;
        State state = states.get(player);
        return state != null
                && (state.delay > 0
                        || state.pending
                        || state.awaitingNativeBreak
                        || (state.ownsBreak && (host.isGuardBreakActive(player) || host.isBeingExecuted(player))));
    }

    public void tick(P player) {
        // A player who dies or otherwise stops being eligible loses all tracking.
        if (!eligible(player)) {
            forget(player);
            return;
        }
        State state = states.get(player);
        if (state == null) return;

        if (state.pending) {
            state.pending = false;
            // If a break or execution is already under way, no neutralize is applied and the
            // engine does not claim that break.
            if (!host.isGuardBreakActive(player) && !host.isBeingExecuted(player)) {
                if (!host.applyNeutralize(player)) {
                    // Neutralizing failed; drop the state instead of retrying.
                    states.remove(player);
                    return;
                }
                state.ownsBreak = true;
            } else {
                state.ownsBreak = false;
            }
        }
        if (state.awaitingNativeBreak) {
            state.awaitingNativeBreak = false;
            // Track the native break if one opened; otherwise drop the state unless the player is
            // being executed.
            state.ownsBreak = host.isGuardBreakActive(player);
            if (!state.ownsBreak && !host.isBeingExecuted(player)) {
                states.remove(player);
                return;
            }
        }
        if (state.ownsBreak && !host.isGuardBreakActive(player) && !host.isBeingExecuted(player)) {
            // The break has ended, so it no longer blocks regeneration.
            state.ownsBreak = false;
        }

        if (state.delay > 0) state.delay--;
        // Idle entries are removed, so the map only holds players with something still to track.
        if (state.delay <= 0 && !state.pending && !state.awaitingNativeBreak && !state.ownsBreak) states.remove(player);
    }

    public void forget(P player) { states.remove(player); }
}
