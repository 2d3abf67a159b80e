/*
 * Hooks the start of a Lionfish API model's render call and, only during a layer replay, offers
 * the call to two bridges in turn. The primary bridge is asked first, and the secondary bridge
 * only when the primary declines. The original render is cancelled as soon as either one reports
 * that it drew the model. Outside a replay the hook returns at once and the model renders as
 * usual.
 */
package dev.nire9734.epicfightposture.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.nire9734.epicfightposture.compat.humanoid.client.LionfishPrimaryModelLayerBridge;
import dev.nire9734.epicfightposture.compat.humanoid.client.LionfishSecondaryModelLayerBridge;
import dev.nire9734.epicfightposture.compat.humanoid.client.SpecialRenderHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While a layer replay is active, lets the Lionfish API model bridges render
 * {@code BasicEntityModel} themselves and skips the original render when one of them did.
 */
@Pseudo
@Mixin(targets = "com.github.L_Ender.lionfishapi.client.model.tools.BasicEntityModel", remap = false)
public abstract class LionfishBasicEntityModelLayerMeshMixin {
    @Inject(
            method = {"renderToBuffer", "m_7695_"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void efpi$reuseSkinnedLayerMesh(PoseStack poseStack,
                                            VertexConsumer vertexConsumer,
                                            int packedLight,
                                            int packedOverlay,
                                            float red,
                                            float green,
                                            float blue,
                                            float alpha,
                                            CallbackInfo ci) {
        if (!SpecialRenderHooks.isLayerReplayActive()) {
            return;
        }
        // When the primary bridge renders, the method returns before the secondary bridge is
        // consulted, so at most one bridge draws a given call.
        if (LionfishPrimaryModelLayerBridge.renderIfPresent(
                this,
                poseStack,
                vertexConsumer,
                packedLight,
                packedOverlay,
                red,
                green,
                blue,
                alpha
        )) {
            ci.cancel();
            return;
        }
        // If this bridge also returns false, ci stays uncancelled and the model's own
        // renderToBuffer body runs.
        if (LionfishSecondaryModelLayerBridge.renderIfPresent(
                this,
                poseStack,
                vertexConsumer,
                packedLight,
                packedOverlay,
                red,
                green,
                blue,
                alpha
        )) {
            ci.cancel();
        }
    }
}
