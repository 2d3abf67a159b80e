/*
 * Lets a layer replay take over Lionfish AdvancedModelBox.translateAndRotate. The box itself is
 * passed to LayerPoseOverrideContext.applyIfPresent, and the original transform runs unless an
 * override was applied.
 */
package dev.nire9734.epicfightposture.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.client.LayerPoseOverrideContext;
import dev.nire9734.epicfightposture.compat.humanoid.client.SpecialRenderHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * During a layer replay, an available layer pose override replaces the box's
 * own translateAndRotate.
 */
@Pseudo
@Mixin(targets = "com.github.L_Ender.lionfishapi.client.model.tools.AdvancedModelBox", remap = false)
public abstract class LionfishAdvancedModelBoxLayerPoseMixin {
    @Inject(method = "translateAndRotate",
            at = @At("HEAD"),
            cancellable = true,
            remap = false, require = 0)
    private void efpi$useLayerPose(PoseStack poseStack, CallbackInfo ci) {
        // Outside a replay, the box's own translateAndRotate always runs.
        if (!SpecialRenderHooks.isLayerReplayActive()) return;
        // The cancel happens only when an override was applied; otherwise the box transforms
        // itself.
        if (LayerPoseOverrideContext.applyIfPresent(poseStack, this)) {
            ci.cancel();
        }
    }
}
