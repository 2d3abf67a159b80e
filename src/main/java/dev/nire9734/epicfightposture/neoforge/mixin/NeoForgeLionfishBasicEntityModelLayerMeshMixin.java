/*
 * During an active layer replay, redirects Lionfish BasicEntityModel rendering to a reused skinned
 * mesh from one of two bridges instead of the model's own geometry. The packed color is split into
 * channels for the bridges, and the original render is cancelled only when a bridge drew
 * something. @Pseudo and require = 0 keep this harmless when the library is absent.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.nire9734.epicfightposture.compat.humanoid.client.LionfishPrimaryModelLayerBridge;
import dev.nire9734.epicfightposture.compat.humanoid.client.LionfishSecondaryModelLayerBridge;
import dev.nire9734.epicfightposture.neoforge.compat.models.NeoForgeLayerColor;
import dev.nire9734.epicfightposture.neoforge.compat.models.NeoForgeSpecialRenderHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.github.L_Ender.lionfishapi.client.model.tools.BasicEntityModel", remap = false)
public abstract class NeoForgeLionfishBasicEntityModelLayerMeshMixin {
    @Inject(method = "renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void efpi$reuseSkinnedLayerMesh(PoseStack poseStack, VertexConsumer consumer,
                                            int light, int overlay, int color,
                                            CallbackInfo callbackInfo) {
        if (!NeoForgeSpecialRenderHooks.isLayerReplayActive()) {
            return;
        }
        // The single packed ARGB int is unpacked because both bridges take separate red, green,
        // blue and alpha values.
        NeoForgeLayerColor argb = NeoForgeLayerColor.fromArgb(color);
        // The secondary bridge is tried only when the primary reports nothing rendered, because of
        // short-circuit evaluation; if neither renders, the normal model render proceeds.
        if (LionfishPrimaryModelLayerBridge.renderIfPresent(this, poseStack, consumer, light, overlay,
                argb.red(), argb.green(), argb.blue(), argb.alpha()) ||
                LionfishSecondaryModelLayerBridge.renderIfPresent(this, poseStack, consumer, light,
                        overlay, argb.red(), argb.green(), argb.blue(), argb.alpha())) {
            callbackInfo.cancel();
        }
    }
}
