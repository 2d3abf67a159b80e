package dev.nire9734.epicfightposture;

/**
 * Phases of the posture lifecycle.
 */
enum PostureState {
    NORMAL,
    BROKEN,
    EXECUTING,
    RECOVERING
}
