/*
 * Tracks posture for a generic entity type E through a PostureHost adapter. Attacks lower the
 * target's posture, while parries and guards lower the attacker's, and reaching zero triggers a
 * break. Per-entity state is created lazily on the first accepted hit or execution start. tick
 * drives regeneration, recovery and the broken/executing lock, and drops the state once posture is
 * full with no break history. Every mutating path first checks server side, alive-and-healthy and
 * host eligibility, and calls host.syncNow after a visible change. pendingExecutionStart holds a
 * deadline tick, so a started but unconfirmed execution survives a short grace window.
 */
package dev.nire9734.epicfightposture;

import java.util.Map;
import java.util.WeakHashMap;

public final class PostureEngine<E> {
    public record SyncState(float current, float max, boolean broken) {}

    private final PostureHost<E> host;
    /**
     * Weak keys let an entity's state be collected without an explicit forget. A missing entry
     * means pristine full posture, which snapshot reports separately.
     */
    private final Map<E, PostureRuntimeState> states = new WeakHashMap<>();
    /**
     * Maps an entity to the last tick on which its unconfirmed execution start is still waited
     * for. The entry is removed on confirmation, timeout or forget.
     */
    private final Map<E, Integer> pendingExecutionStart = new WeakHashMap<>();

    public PostureEngine(PostureHost<E> host) {
        this.host = host;
    }

    /**
     * The final state(entity) call creates runtime state for an eligible entity if none exists, so
     * this query can register a new entry.
     */
    public boolean acceptsAttack(E entity) {
        return entity != null
                && host.isServerEntity(entity)
                && canReceive(entity)
                && host.isEligible(entity)
                && state(entity).acceptsPostureDamage();
    }

    /**
     * The health figures pass unchanged into PostureBalance.attackPostureDamage, together with the
     * base posture from live inputs and the host coefficient. A non-finite or non-positive result
     * is dropped in damagePosture.
     */
    public void applyAttack(E target, float previousHealth, float maxHealth, float actualHealthLoss, float impact) {
        if (target == null || !host.isServerEntity(target) || !canReceive(target) || !host.isEligible(target)) {
            return;
        }

        float baseDamage = PostureBalance.attackPostureDamage(
                host.liveInputs(target).basePosture(),
                maxHealth,
                previousHealth,
                actualHealthLoss,
                impact,
                host.attackCoefficient(target)
        );
        damagePosture(target, baseDamage, host.settings());
    }

    public void onParried(E attacker, boolean projectile) {
        PostureSettings settings = host.settings();
        // A parry uses a guard factor of 1, adjusted only for projectiles.
        applyDefense(attacker, GuardPosturePolicy.defenseMultiplier(1f, projectile, settings.projectileDefenseMultiplier()), settings);
    }

    public void onGuarded(E attacker, boolean projectile) {
        PostureSettings settings = host.settings();
        // When guard posture is disabled, blocking never costs the attacker posture.
        if (!settings.guardPostureEnabled()) {
            return;
        }
        applyDefense(attacker, GuardPosturePolicy.defenseMultiplier(
                settings.guardPostureMultiplier(),
                projectile,
                settings.projectileDefenseMultiplier()
        ), settings);
    }

    /**
     * Defense damage lands on the attacker, not the defender. The parry base comes from the
     * attacker's current maximum and innate effective health, is scaled by the host parry
     * multiplier, then by the guard multiplier.
     */
    private void applyDefense(E attacker, float multiplier, PostureSettings settings) {
        if (!Float.isFinite(multiplier) || multiplier <= 0f
                || attacker == null || !host.isServerEntity(attacker)
                || !canReceive(attacker) || !host.isEligible(attacker)) {
            return;
        }

        PostureRuntimeState state = state(attacker);
        if (!state.acceptsPostureDamage()) {
            return;
        }

        float base = PostureBalance.parryDamage(
                state.max,
                settings.parryBaseMaxFraction(),
                settings.parryBaseMinFraction(),
                host.innateEffectiveHealth(attacker),
                PostureTuning.EHP_REFERENCE_HEALTH,
                PostureBalance.DEFAULT_PARRY_EHP_EXPONENT
        );
        base *= host.parryMultiplier(attacker);
        base = PostureBalance.guardDamage(base, multiplier);
        reduce(attacker, state, base, settings);
    }

    private void damagePosture(E target, float damage, PostureSettings settings) {
        if (!canReceive(target) || !Float.isFinite(damage) || damage <= 0f) {
            return;
        }
        PostureRuntimeState state = state(target);
        if (!state.acceptsPostureDamage()) {
            return;
        }
        reduce(target, state, damage, settings);
    }

    /**
     * Break resistance grows with completedBreaks. Sync is sent only if posture actually dropped,
     * so a fully resisted hit sends nothing.
     */
    private void reduce(E target, PostureRuntimeState state, float baseDamage, PostureSettings settings) {
        float resistance = PostureBalance.breakResistanceMultiplier(
                state.completedBreaks,
                settings.breakResistanceStep(),
                settings.breakResistanceMax()
        );
        float previousPosture = state.current;
        boolean breaks = state.applyDamage(baseDamage, resistance, settings.regenDelayTicks());
        if (state.current < previousPosture) {
            if (breaks) {
                breakPosture(target, state, settings);
            }
            host.syncNow(target);
        }
    }

    /**
     * prepareBreak zeroes posture before neutralize is tried. If the animation starts, the state
     * becomes BROKEN and the break is counted. Otherwise the state goes straight to RECOVERING
     * with no count, so resistance does not grow for failed breaks.
     */
    private void breakPosture(E target, PostureRuntimeState state, PostureSettings settings) {
        if (!canReceive(target) || !state.acceptsPostureDamage()) {
            return;
        }
        state.prepareBreak(settings.regenDelayTicks());
        host.stopUsingItem(target);

        PostureHost.NeutralizeResult neutralize = host.applyNeutralize(target);
        boolean animationActive = neutralize != null && neutralize.active();
        // A null result from the host is reported as "UNKNOWN", which matches what
        // NeutralizeResult.failure uses for a null reason.
        host.observeGuardBreak(target, animationActive, animationActive ? "none"
                : neutralize == null ? "UNKNOWN" : neutralize.failureReason());

        if (animationActive) {
            state.confirmBreak();
        } else {
            state.beginRecovery(PostureTuning.BREAK_RECOVERY_TICKS);
        }
    }

    /**
     * Forces EXECUTING even from NORMAL or RECOVERING and clears the regen and recovery timers. It
     * records a deadline of tickCount plus EXECUTION_START_GRACE_TICKS; for example, a start at
     * tick 100 is waited on until tick 105.
     */
    public void onExecutionStart(E target) {
        if (target == null || !host.isServerEntity(target) || !canReceive(target) || !host.isEligible(target)) {
            return;
        }
        PostureRuntimeState state = state(target);
        host.stopUsingItem(target);
        state.startExecution();
        host.observeExecution(target, "STARTED");
        pendingExecutionStart.put(target, host.tickCount(target) + PostureRuntimeState.EXECUTION_START_GRACE_TICKS);
        host.syncNow(target);
    }

    /**
     * Returns true while the entity's state should keep being ticked. Returns false when there is
     * no state, the state was just dropped, or the entity cannot receive posture.
     */
    public boolean tick(E target) {
        if (target == null || !host.isServerEntity(target)) {
            return false;
        }
        if (!canReceive(target)) {
            // For a dead entity, state is forgotten only when the death-safety check agrees;
            // otherwise it is kept.
            if (PostureDeathSafety.shouldForgetDeadState(
                    host.isAlive(target), host.health(target), host.isExecuting(target))) {
                forget(target, true);
            }
            return false;
        }

        PostureRuntimeState state = states.get(target);
        if (state == null) {
            return false;
        }
        if (host.isBlacklisted(target)) {
            forget(target, true);
            return false;
        }

        // Staggers refreshes by entity id. With an interval of 10, entity 7 refreshes when
        // tickCount mod 10 is 3, and floorMod keeps negative sums in range.
        if (Math.floorMod(host.tickCount(target) + host.entityId(target),
                PostureTuning.MAX_POSTURE_REFRESH_INTERVAL_TICKS) == 0) {
            state.refreshMaximum(host.liveInputs(target));
        }

        switch (state.postureState) {
            case BROKEN, EXECUTING -> tickLocked(target, state);
            case RECOVERING -> {
                if (state.advanceRecovery(PostureTuning.BREAK_RECOVERY_TICKS)) {
                    host.syncNow(target);
                }
            }
            case NORMAL -> {
                state.advanceRegeneration(host.settings().regenFractionPerSecond());
                // Sync happens before removal, so clients see the final full value. The next hit
                // recreates the state from live inputs.
                if (state.isDisposable()) {
                    host.syncNow(target);
                    states.remove(target);
                    return false;
                }
            }
        }
        return true;
    }

    private void tickLocked(E target, PostureRuntimeState state) {
        // While the host reports executing, CONFIRMED is reported once, when a pending start is
        // consumed or the state moves out of BROKEN. After that, posture is pinned at zero each
        // tick.
        if (host.isExecuting(target)) {
            boolean pending = pendingExecutionStart.remove(target) != null;
            if (pending || state.postureState != PostureState.EXECUTING) {
                host.observeExecution(target, "CONFIRMED");
            }
            if (state.postureState != PostureState.EXECUTING) {
                state.enterExecution();
                host.syncNow(target);
            } else {
                state.current = 0f;
            }
            return;
        }

        if (state.postureState == PostureState.EXECUTING) {
            // The deadline is inclusive: a start at tick 100 waits through tick 105 and times out
            // at 106.
            if (PostureRuntimeState.waitingForExecutionTask(
                    host.tickCount(target), pendingExecutionStart.get(target))) {
                return;
            }

            // TIMEOUT is reported only if a start was still pending. An execution entered from
            // BROKEN that ends goes to recovery without a report.
            if (pendingExecutionStart.remove(target) != null) {
                host.observeExecution(target, "TIMEOUT");
            }
            state.beginRecovery(PostureTuning.BREAK_RECOVERY_TICKS);
            host.syncNow(target);
            return;
        }

        // brokenTicks counts ticks spent in the neutralize animation; when it ends, recovery
        // begins.
        if (host.isNeutralizeActive(target)) {
            ++state.brokenTicks;
            return;
        }

        state.beginRecovery(PostureTuning.BREAK_RECOVERY_TICKS);
        host.syncNow(target);
    }

    /**
     * Returns null when there is nothing to show. With includePristine, an untracked eligible
     * entity is reported at its full live maximum without creating state.
     */
    public SyncState snapshot(E target, boolean includePristine) {
        if (target == null || !host.isServerEntity(target) || host.isBlacklisted(target)) {
            return null;
        }
        PostureRuntimeState state = states.get(target);
        if (state != null) {
            return new SyncState(state.current, state.max, state.isBrokenForHud());
        }
        if (!includePristine || !canReceive(target) || !host.isEligible(target)) {
            return null;
        }
        float max = host.liveInputs(target).maximumPosture();
        return new SyncState(max, max, false);
    }

    public void forget(E entity, boolean unregisterClients) {
        if (entity == null) {
            return;
        }
        pendingExecutionStart.remove(entity);
        PostureRuntimeState state = states.remove(entity);
        // Clients are told to drop the entity only if state actually existed and the entity is
        // server side.
        if (state != null && unregisterClients && host.isServerEntity(entity)) {
            host.syncRemove(entity);
        }
    }

    boolean hasState(E entity) {
        return states.containsKey(entity);
    }

    PostureRuntimeState stateForTests(E entity) {
        return states.get(entity);
    }

    /**
     * A new state starts at full posture, seeded from the current live inputs.
     */
    private PostureRuntimeState state(E entity) {
        PostureRuntimeState state = states.get(entity);
        if (state != null) {
            return state;
        }
        state = new PostureRuntimeState(host.liveInputs(entity));
        states.put(entity, state);
        return state;
    }

    private boolean canReceive(E entity) {
        return PostureDeathSafety.canReceivePosture(host.isAlive(entity), host.health(entity));
    }
}
