/*
 * Fixed constants shared by the posture code. Tick counts assume the 20-ticks-per-second rate used
 * in regeneration.
 */
package dev.nire9734.epicfightposture;

public final class PostureTuning {
    public static final float EHP_REFERENCE_HEALTH = 20f;
    public static final float EHP_REFERENCE_DAMAGE = 8f;
    public static final float EHP_REFERENCE_POSTURE = 3.2f;
    public static final double EHP_EXPONENT = 0.7d;
    public static final float MIN_EHP_RATIO = 0.01f;
    public static final float MINIMUM_POSTURE = 1f;
    public static final float MIN_SAFE_POSTURE = 0.1f;
    public static final float MAX_SAFE_POSTURE = 1_000_000f;
    public static final float BASE_ATTACK_POSTURE_COEFFICIENT = 0.75f;
    /**
     * Recovery lasts this many ticks. Maximum refreshes happen once per
     * MAX_POSTURE_REFRESH_INTERVAL_TICKS, staggered by entity id.
     */
    public static final int BREAK_RECOVERY_TICKS = 60;
    public static final int MAX_POSTURE_REFRESH_INTERVAL_TICKS = 10;
    public static final int SYNC_INTERVAL_TICKS = 4;
    public static final float MAX_POSTURE_CHANGE_EPSILON = 0.01f;

    private PostureTuning() {}
}
