/*
 * Records buffers handed out by the outline buffer source during an active layer replay, so layers
 * rendered with glowing outlines are captured the same way as those from the main buffer source.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.nire9734.epicfightposture.compat.humanoid.client.LionfishLayerRenderTargetCapture;
import dev.nire9734.epicfightposture.neoforge.compat.models.NeoForgeSpecialRenderHooks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(OutlineBufferSource.class)
public abstract class NeoForgeOutlineBufferSourceMixin {
    @Inject(method = "getBuffer", at = @At("RETURN"))
    private void efpi$captureLayerRenderType(RenderType renderType,
                                             CallbackInfoReturnable<VertexConsumer> callbackInfo) {
        // Checked on every getBuffer call, so recording happens only inside a replay and normal
        // outline rendering is unaffected.
        if (NeoForgeSpecialRenderHooks.isLayerReplayActive()) {
            LionfishLayerRenderTargetCapture.record((MultiBufferSource) (Object) this, renderType,
                    callbackInfo.getReturnValue());
        }
    }
}
