/*
 * At the start of ModelPart.translateAndRotate, and only during a layer replay, asks
 * LayerPoseOverrideContext to apply a pose for this part to the PoseStack.
 */
package dev.nire9734.epicfightposture.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.client.LayerPoseOverrideContext;
import dev.nire9734.epicfightposture.compat.humanoid.client.SpecialRenderHooks;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelPart.class)
public abstract class ModelPartLayerPoseMixin {
    @Inject(method = "translateAndRotate", at = @At("HEAD"), cancellable = true)
    private void efpi$useLayerPose(PoseStack poseStack, CallbackInfo ci) {
        if (!SpecialRenderHooks.isLayerReplayActive()) {
            return;
        }
        // When applyIfPresent returns false, the normal translate and rotate runs unchanged, so
        // parts without an override still pose as usual.
        if (LayerPoseOverrideContext.applyIfPresent(poseStack, this)) {
            ci.cancel();
        }
    }
}
