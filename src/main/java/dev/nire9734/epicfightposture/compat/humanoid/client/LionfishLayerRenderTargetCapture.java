/*
 * Keeps, for each thread, a stack of frames keyed by buffer source. open installs a frame, and the
 * returned Scope puts the previously active frame back. record logs the render type each consumer
 * from the active source was requested for, and resolve maps a consumer back to that source and
 * type.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Tracks, per thread and per open frame, which render type each vertex consumer was obtained for
 * from the frame's buffer source.
 */
public final class LionfishLayerRenderTargetCapture {
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    static Scope open(MultiBufferSource bufferSource) {
        Frame previous = ACTIVE.get();
        // A null source installs nothing; the scope's close does nothing and the outer frame stays
        // active.
        if (bufferSource == null) return new Scope(previous, false);
        ACTIVE.set(new Frame(bufferSource));
        return new Scope(previous, true);
    }

    /** Records the render type a vertex consumer was requested for, if it came from the active frame's source. */
    public static void record(MultiBufferSource bufferSource, RenderType renderType, VertexConsumer vertexConsumer) {
        Frame frame = ACTIVE.get();
        // The source is compared by identity, so consumers from any other buffer source are
        // ignored.
        if (frame == null || frame.bufferSource != bufferSource || renderType == null || vertexConsumer == null) return;
        frame.renderTypes.put(vertexConsumer, renderType);
    }

    static Target resolve(VertexConsumer vertexConsumer) {
        Frame frame = ACTIVE.get();
        if (frame == null || vertexConsumer == null) return null;
        RenderType renderType = frame.renderTypes.get(vertexConsumer);
        // Null when no frame is open or the consumer was never recorded in this frame.
        return renderType == null ? null : new Target(frame.bufferSource, renderType);
    }

    record Target(MultiBufferSource bufferSource, RenderType renderType) {}

    static final class Scope implements AutoCloseable {
        private final Frame previous;
        private final boolean installed;
        private boolean closed;

        private Scope(Frame previous, boolean installed) {
            this.previous = previous;
            this.installed = installed;
        }

        @Override
        public void close() {
            // Closing twice is harmless; only the first close of an installing scope restores
            // state.
            if (closed || !installed) { closed = true; return; }
            closed = true;
            // Restores the frame active at open, so nested scopes must close innermost first to
            // unwind correctly.
            if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous);
        }
    }

    private static final class Frame {
        private final MultiBufferSource bufferSource;
        /**
         * Identity keys keep each consumer instance distinct, even if consumers override equals.
         */
        private final IdentityHashMap<VertexConsumer, RenderType> renderTypes = new IdentityHashMap<>();

        private Frame(MultiBufferSource bufferSource) { this.bufferSource = bufferSource; }
    }

    private LionfishLayerRenderTargetCapture() {}
}
