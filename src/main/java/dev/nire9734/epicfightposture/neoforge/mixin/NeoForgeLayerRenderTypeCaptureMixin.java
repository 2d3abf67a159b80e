/*
 * Records every buffer the main buffer source hands out while a layer replay is active, so
 * LionfishLayerRenderTargetCapture can learn which render type and vertex consumer each replayed
 * layer wrote into.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.nire9734.epicfightposture.compat.humanoid.client.LionfishLayerRenderTargetCapture;
import dev.nire9734.epicfightposture.neoforge.compat.models.NeoForgeSpecialRenderHooks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiBufferSource.BufferSource.class)
public abstract class NeoForgeLayerRenderTypeCaptureMixin {
    /**
     * Runs at RETURN so the consumer actually returned is available to record alongside the
     * requesting render type.
     */
    @Inject(method = "getBuffer", at = @At("RETURN"))
    private void efpi$captureLayerRenderType(RenderType renderType,
                                             CallbackInfoReturnable<VertexConsumer> callbackInfo) {
        if (NeoForgeSpecialRenderHooks.isLayerReplayActive()) {
            LionfishLayerRenderTargetCapture.record((MultiBufferSource) (Object) this, renderType,
                    callbackInfo.getReturnValue());
        }
    }
}
