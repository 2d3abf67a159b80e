/*
 * At the head of supportComputeShader, it forces a false result while RuntimeMeshOwnership reports
 * an owned construction.
 */
package dev.nire9734.epicfightposture.mixin.client;

import dev.nire9734.epicfightposture.compat.humanoid.client.RuntimeMeshOwnership;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.client.renderer.shader.compute.loader.ComputeShaderProvider;

/**
 * Reports no compute shader support while a runtime-owned mesh is being constructed.
 */
@Mixin(value = ComputeShaderProvider.class, remap = false, priority = 900)
public abstract class ComputeShaderProviderRuntimeMeshMixin {
    @Inject(method = "supportComputeShader", at = @At("HEAD"), cancellable = true)
    private static void efpi$disableComputeForOwnedRuntimeMesh(CallbackInfoReturnable<Boolean> cir) {
        // When no owned construction is in progress, no return value is set and the original
        // method decides.
        if (RuntimeMeshOwnership.isOwnedConstruction()) {
            cir.setReturnValue(false);
        }
    }
}
