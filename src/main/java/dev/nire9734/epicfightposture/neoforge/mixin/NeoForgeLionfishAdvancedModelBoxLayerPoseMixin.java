/*
 * While a layer replay is active, lets a stored layer pose replace the transform a Lionfish
 * AdvancedModelBox would normally apply to the PoseStack. The mixin is optional: @Pseudo and
 * require = 0 let it load without that library present.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.client.LayerPoseOverrideContext;
import dev.nire9734.epicfightposture.neoforge.compat.models.NeoForgeSpecialRenderHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.github.L_Ender.lionfishapi.client.model.tools.AdvancedModelBox", remap = false)
public abstract class NeoForgeLionfishAdvancedModelBoxLayerPoseMixin {
    @Inject(method = "translateAndRotate", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void efpi$useLayerPose(PoseStack poseStack, CallbackInfo callbackInfo) {
        // The original transform is cancelled only when an override was actually applied;
        // otherwise the box's own translate and rotate runs.
        if (NeoForgeSpecialRenderHooks.isLayerReplayActive() &&
                LayerPoseOverrideContext.applyIfPresent(poseStack, this)) {
            callbackInfo.cancel();
        }
    }
}
