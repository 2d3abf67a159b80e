/*
 * Hooks Iron's Spellbooks' HumanoidRenderer in two places. It redirects the
 * RenderUtil.prepMatrixForBone call inside the render lambda, so a matrix stored in
 * NeoForgeGeckoPostRenderMatrixOverride is applied when present. At the end of render, it clears
 * that stored matrix. The stored value is therefore meant to live only for a single render call.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.neoforge.compat.models.NeoForgeGeckoPostRenderMatrixOverride;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Lets a stored post-render matrix stand in for GeckoLib's bone matrix preparation
 * in Iron's Spellbooks' humanoid renderer; the stored matrix is cleared after render.
 */
@Pseudo
@Mixin(targets = "io.redspace.ironsspellbooks.entity.mobs.HumanoidRenderer", remap = false)
public abstract class IronsHumanoidRendererCapeMixin {
    /**
     * The target is the synthetic lambda inside render, so the handler is static; require = 0
     * skips it when the lambda or the class is absent.
     */
    @Redirect(method = "lambda$render$1",
            at = @At(value = "INVOKE",
                    target = "Lsoftware/bernie/geckolib/util/RenderUtil;" +
                            "prepMatrixForBone(Lcom/mojang/blaze3d/vertex/PoseStack;" +
                            "Lsoftware/bernie/geckolib/cache/object/GeoBone;)V",
                    remap = false),
            remap = false, require = 0)
    private static void efpi$useExactPostRenderMatrix(PoseStack poseStack, GeoBone bone) {
        // When no stored matrix applies to this bone, GeckoLib's own bone preparation runs exactly
        // as it would without the redirect.
        if (!NeoForgeGeckoPostRenderMatrixOverride.applyIfPresent(poseStack, bone)) {
            RenderUtil.prepMatrixForBone(poseStack, bone);
        }
    }

    @Inject(method = "render",
            at = @At("RETURN"),
            remap = false, require = 0)
    private void efpi$clearPostRenderMatrix(CallbackInfo ci) {
        // Clearing at return stops a matrix stored for one render from being applied in the next.
        NeoForgeGeckoPostRenderMatrixOverride.clear();
    }
}
