/*
 * Keeps one armor bake state per thread, holding a source bone and a fit scale. `open` installs
 * that state and returns a `Scope` that remembers whatever state was active before, so nested
 * opens stack and each close puts the earlier state back. Package code reads the active state
 * through `current`. Callers should close scopes in the reverse order they opened them, best with
 * try-with-resources, because each scope restores exactly the state it saw when it opened.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Thread-local holder for the source bone and fit scale used while baking Gecko armor; only root
 * bones pushed through GeckoBindPoseCore.pushBone read it.
 */
public final class GeckoArmorBakeTransformContext {

    private static final ThreadLocal<State> ACTIVE = new ThreadLocal<>();

    public static Scope open(
            GeoBone sourceBone,
            Vector3f fitScale
    ) {
        State previous = ACTIVE.get();
        // Bad input installs nothing. The returned scope has installed set to false, so closing it
        // leaves the current state in place. For example, a fit scale of (1, 0, 1) fails here
        // because 0 is not above 1.0E-6.
        if (sourceBone == null
                || fitScale == null
                || !finitePositive(fitScale.x)
                || !finitePositive(fitScale.y)
                || !finitePositive(fitScale.z)) {
            return new Scope(previous, false);
        }

        ACTIVE.set(new State(
                sourceBone,
                fitScale.x,
                fitScale.y,
                fitScale.z
        ));
        return new Scope(previous, true);
    }

    static State current() {
        return ACTIVE.get();
    }

    private static boolean finitePositive(float value) {
        // Rejects NaN, both infinities, zero, negatives and values at or below 1.0E-6. The scales
        // are later used as divisors (1/s), so this keeps those results finite.
        return Float.isFinite(value) && value > 1.0E-6F;
    }

    static final class State {

        private final GeoBone sourceBone;
        private final float scaleX;
        private final float scaleY;
        private final float scaleZ;

        private State(
                GeoBone sourceBone,
                float scaleX,
                float scaleY,
                float scaleZ
        ) {
            this.sourceBone = sourceBone;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.scaleZ = scaleZ;
        }

        GeoBone sourceBone() {
            return this.sourceBone;
        }

        float scaleX() {
            return this.scaleX;
        }

        float scaleY() {
            return this.scaleY;
        }

        float scaleZ() {
            return this.scaleZ;
        }
    }

    public static final class Scope implements AutoCloseable {

        private final State previous;
        private final boolean installed;
        private boolean closed;

        private Scope(State previous, boolean installed) {
            this.previous = previous;
            this.installed = installed;
        }

        @Override
        public void close() {
            // Closing is idempotent. A second close, or closing a scope that installed nothing,
            // only marks the scope closed and never touches the thread-local.
            if (this.closed || !this.installed) {
                this.closed = true;
                return;
            }
            this.closed = true;

            // When no state came before, the entry is removed rather than set to null, so the
            // thread holds no state once its outermost scope closes.
            if (this.previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(this.previous);
            }
        }
    }

    private GeckoArmorBakeTransformContext() {
    }
}
