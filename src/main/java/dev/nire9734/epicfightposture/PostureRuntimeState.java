/*
 * Holds one entity's posture value, maximum, timers and phase. The engine drives the transitions:
 * applyDamage, then prepareBreak, then confirmBreak or beginRecovery. startExecution and
 * enterExecution lock the entity, and advanceRecovery returns it to NORMAL. Posture is held at
 * zero while locked and refills linearly during recovery.
 */
package dev.nire9734.epicfightposture;

/** Mutable server-side state for one living entity. */
final class PostureRuntimeState {
    static final int EXECUTION_START_GRACE_TICKS = 5;

    float max;
    float current;
    int brokenTicks;
    int regenDelay;
    int recoveryTicksRemaining;
    int completedBreaks;
    PostureState postureState = PostureState.NORMAL;
    PostureInputs lastInputs;

    PostureRuntimeState(float initialMax) {
        this.max = initialMax;
        this.current = initialMax;
    }

    PostureRuntimeState(PostureInputs inputs) {
        this(inputs.maximumPosture());
        this.lastInputs = inputs;
    }

    void refreshMaximum(PostureInputs inputs) {
        // lastInputs is updated even when the epsilon check then skips the change, so small drifts
        // are compared against the newest inputs.
        if (inputs.equals(lastInputs)) return;
        lastInputs = inputs;
        float nextMax = inputs.maximumPosture();
        if (Math.abs(nextMax - max) < PostureTuning.MAX_POSTURE_CHANGE_EPSILON) return;
        updateMaximum(nextMax);
    }

    boolean isLocked() {
        return postureState == PostureState.BROKEN || postureState == PostureState.EXECUTING;
    }

    boolean acceptsPostureDamage() {
        return postureState == PostureState.NORMAL;
    }

    /**
     * Disposable means there is no break history, no pending regen delay, and posture is at or
     * above the maximum.
     */
    boolean isDisposable() {
        return postureState == PostureState.NORMAL
                && completedBreaks == 0
                && regenDelay <= 0
                && !(current < max);
    }

    boolean isBrokenForHud() {
        return isLocked();
    }

    /**
     * Returns true only when posture actually dropped and reached zero or below. A hit that does
     * not lower posture leaves the regen delay unchanged.
     */
    boolean applyDamage(float incomingPosture, float resistance, int delayTicks) {
        float next = PostureBalance.reducedPosture(current, incomingPosture, resistance);
        if (!(next < current)) {
            return false;
        }
        current = next;
        regenDelay = delayTicks;
        return current <= 0f;
    }

    void prepareBreak(int delayTicks) {
        current = 0f;
        regenDelay = delayTicks;
    }

    void confirmBreak() {
        if (completedBreaks < Integer.MAX_VALUE) {
            completedBreaks++;
        }
        brokenTicks = 0;
        postureState = PostureState.BROKEN;
    }

    void enterExecution() {
        postureState = PostureState.EXECUTING;
        current = 0f;
    }

    void startExecution() {
        enterExecution();
        regenDelay = 0;
        recoveryTicksRemaining = 0;
    }

    static boolean waitingForExecutionTask(int currentTick, Integer activationDeadline) {
        return activationDeadline != null && currentTick <= activationDeadline;
    }

    void beginRecovery(int recoveryTicks) {
        postureState = PostureState.RECOVERING;
        current = 0f;
        recoveryTicksRemaining = recoveryTicks;
        regenDelay = 0;
    }

    boolean advanceRecovery(int recoveryTicks) {
        --recoveryTicksRemaining;
        if (recoveryTicksRemaining <= 0) {
            recoveryTicksRemaining = 0;
            current = max;
            postureState = PostureState.NORMAL;
            return true;
        }

        // For example, with recoveryTicks 60, the first call leaves 59 remaining and sets current
        // to max/60. Reaching 0 restores the full maximum and NORMAL.
        current = max * (recoveryTicks - recoveryTicksRemaining) / (float) recoveryTicks;
        return false;
    }

    void advanceRegeneration(float fractionPerSecond) {
        if (current >= max) {
            return;
        }
        if (regenDelay > 0) {
            --regenDelay;
            return;
        }
        // Converts the per-second fraction to per-tick at 20 ticks per second; for example, max 30
        // at 0.1/s adds 0.15 per tick.
        float delta = max * fractionPerSecond / 20f;
        current = Math.min(max, current + delta);
    }

    void updateMaximum(float nextMax) {
        // Keeps the fill ratio: 15 of 30 becomes 20 of 40. Locked states keep their current value.
        float ratio = max > 0f ? Math.max(0f, Math.min(1f, current / max)) : 1f;
        max = nextMax;
        if (!isLocked()) {
            current = nextMax * ratio;
        }
    }
}
