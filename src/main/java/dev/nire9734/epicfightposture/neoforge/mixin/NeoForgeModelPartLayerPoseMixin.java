/*
 * While a layer replay is active, lets a stored layer pose replace the transform a vanilla
 * ModelPart would apply, mirroring the Lionfish AdvancedModelBox hook for standard models.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.client.LayerPoseOverrideContext;
import dev.nire9734.epicfightposture.neoforge.compat.models.NeoForgeSpecialRenderHooks;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelPart.class)
public abstract class NeoForgeModelPartLayerPoseMixin {
    @Inject(method = "translateAndRotate", at = @At("HEAD"), cancellable = true)
    private void efpi$useLayerPose(PoseStack poseStack, CallbackInfo callbackInfo) {
        // Falls through to the vanilla translate and rotate when no override exists for this part.
        if (NeoForgeSpecialRenderHooks.isLayerReplayActive() &&
                LayerPoseOverrideContext.applyIfPresent(poseStack, this)) {
            callbackInfo.cancel();
        }
    }
}
