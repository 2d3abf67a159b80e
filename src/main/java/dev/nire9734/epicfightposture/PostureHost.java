/*
 * Lets PostureEngine read entity facts, run side effects and report events without depending on
 * the entity type E. The engine checks isServerEntity before other calls and relies on syncNow and
 * syncRemove to push changes out.
 */
package dev.nire9734.epicfightposture;

/**
 * Entity adapter used by {@link PostureEngine}.
 */
public interface PostureHost<E> {
    boolean isServerEntity(E entity);
    boolean isAlive(E entity);
    float health(E entity);
    int tickCount(E entity);
    int entityId(E entity);
    boolean isBlacklisted(E entity);
    boolean isEligible(E entity);
    boolean isExecuting(E entity);

    /** Current posture inputs of the entity. */
    PostureInputs liveInputs(E entity);

    float innateEffectiveHealth(E entity);

    void stopUsingItem(E entity);
    NeutralizeResult applyNeutralize(E entity);
    boolean isNeutralizeActive(E entity);
    void syncNow(E entity);
    void syncRemove(E entity);

    void observeExecution(E entity, String status);
    void observeGuardBreak(E entity, boolean active, String failureReason);

    PostureSettings settings();
    float attackCoefficient(E entity);
    float parryMultiplier(E entity);

    /**
     * success uses "none" and failure turns a null reason into "UNKNOWN", the same strings the
     * engine passes to observeGuardBreak.
     */
    record NeutralizeResult(boolean active, String failureReason) {
        public static NeutralizeResult success() { return new NeutralizeResult(true, "none"); }
        public static NeutralizeResult failure(String reason) {
            return new NeutralizeResult(false, reason == null ? "UNKNOWN" : reason);
        }
    }
}
