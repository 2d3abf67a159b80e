/*
 * Returns true only for a humanoid armature with an ordinary stun animation, no existing
 * neutralize and no blacklist entry; any single failing condition blocks installation.
 */
package dev.nire9734.epicfightposture.compat.humanoid;

public final class HumanoidNeutralizeFallbackPolicy {
    public static boolean shouldInstall(
            boolean humanoidArmature,
            boolean existingNeutralize,
            boolean ordinaryStunAnimation,
            boolean blacklisted) {
        return humanoidArmature
                && !existingNeutralize
                && ordinaryStunAnimation
                && !blacklisted;
    }

    private HumanoidNeutralizeFallbackPolicy() {
    }
}
