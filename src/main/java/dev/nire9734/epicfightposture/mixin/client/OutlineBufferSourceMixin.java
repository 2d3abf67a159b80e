/*
 * Does the same thing as the BufferSource hook, but for OutlineBufferSource. Buffers requested
 * through the outline path during a replay are recorded with the same call, and the returned
 * consumer is passed on unchanged.
 */
package dev.nire9734.epicfightposture.mixin.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.nire9734.epicfightposture.compat.humanoid.client.LionfishLayerRenderTargetCapture;
import dev.nire9734.epicfightposture.compat.humanoid.client.SpecialRenderHooks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records which buffer and RenderType {@code OutlineBufferSource} hands out while a layer replay
 * is active.
 */
@Mixin(OutlineBufferSource.class)
public abstract class OutlineBufferSourceMixin {
    @Inject(
            method = "getBuffer",
            at = @At("RETURN")
    )
    private void efpi$captureLionfishLayerTarget(RenderType renderType,
                                                 CallbackInfoReturnable<VertexConsumer> cir) {
        // Outside a replay the hook does nothing, so normal outline rendering never reaches the
        // record call.
        if (!SpecialRenderHooks.isLayerReplayActive()) {
            return;
        }
        // At RETURN, cir.getReturnValue holds the consumer that getBuffer is about to hand back,
        // so the recorded consumer is the one the caller draws into.
        LionfishLayerRenderTargetCapture.record((MultiBufferSource) this, renderType, cir.getReturnValue());
    }
}
