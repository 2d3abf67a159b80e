/* Stand-in for Minecraft's OutlineBufferSource: the buffer source for glowing outlines, writing through the main BufferSource. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public class OutlineBufferSource implements MultiBufferSource {
    private final MultiBufferSource.BufferSource bufferSource;

    public OutlineBufferSource(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return bufferSource.getBuffer(type);
    }
}
