/*
 * Generates an invoker for LivingEntityRenderer's scale method, so code can cast a renderer to
 * this interface and call scale with an entity, a PoseStack and a partial tick.
 */
package dev.nire9734.epicfightposture.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererScaleInvoker {
    @Invoker("scale")
    void efpi$invokeScale(LivingEntity entity, PoseStack poseStack, float partialTick);
}
