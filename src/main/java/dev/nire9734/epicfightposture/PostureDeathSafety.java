/*
 * Checks whether an entity can take posture: alive with finite, positive health. Its dead state is
 * forgotten only when no execution is running.
 */
package dev.nire9734.epicfightposture;

final class PostureDeathSafety {
    private PostureDeathSafety() {
    }

    static boolean canReceivePosture(boolean alive, float health) {
        return alive && Float.isFinite(health) && health > 0.0F;
    }

    static boolean shouldForgetDeadState(boolean alive, float health, boolean combatEvolutionExecutionActive) {
        return !canReceivePosture(alive, health) && !combatEvolutionExecutionActive;
    }
}
