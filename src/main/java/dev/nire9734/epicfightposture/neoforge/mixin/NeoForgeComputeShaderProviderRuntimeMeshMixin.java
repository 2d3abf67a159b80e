/*
 * Makes Epic Fight's compute-shader support check report false whenever RuntimeMeshOwnership says
 * an owned construction is in progress, so callers inside that scope see no compute support.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import dev.nire9734.epicfightposture.compat.humanoid.client.RuntimeMeshOwnership;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.client.renderer.shader.compute.loader.ComputeShaderProvider;

@Mixin(value = ComputeShaderProvider.class, remap = false, priority = 900)
public abstract class NeoForgeComputeShaderProviderRuntimeMeshMixin {

    @Inject(method = "supportComputeShader", at = @At("HEAD"), cancellable = true)
    private static void efpi$disableComputeForOwnedRuntimeMesh(CallbackInfoReturnable<Boolean> cir) {
        // This is checked at the head of every call. When it is false the callback is untouched
        // and the original method decides the answer.
        if (RuntimeMeshOwnership.isOwnedConstruction()) {
            cir.setReturnValue(false);
        }
    }
}
