/*
 * After BufferSource.getBuffer returns, and only during a layer replay, passes the buffer source,
 * the requested RenderType and the returned VertexConsumer to
 * LionfishLayerRenderTargetCapture.record. The hook neither cancels the call nor replaces its
 * result, so callers get the same buffer back.
 */
package dev.nire9734.epicfightposture.mixin.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.nire9734.epicfightposture.compat.humanoid.client.LionfishLayerRenderTargetCapture;
import dev.nire9734.epicfightposture.compat.humanoid.client.SpecialRenderHooks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiBufferSource.BufferSource.class)
public abstract class MultiBufferSourceBufferSourceMixin {
    @Inject(
            method = "getBuffer",
            at = @At("RETURN")
    )
    private void efpi$captureLionfishLayerRenderType(RenderType renderType,
                                                     CallbackInfoReturnable<VertexConsumer> cir) {
        if (!SpecialRenderHooks.isLayerReplayActive()) {
            return;
        }
        // The cast to MultiBufferSource holds because BufferSource implements that interface.
        LionfishLayerRenderTargetCapture.record((MultiBufferSource) this, renderType, cir.getReturnValue());
    }
}
