/*
 * Gives generated access to LivingEntityRenderer's layers field, so code can cast a renderer to
 * this interface and read its list of render layers.
 */
package dev.nire9734.epicfightposture.mixin.client;

import java.util.List;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererLayersAccessor {
    @Accessor("layers")
    List<RenderLayer<?, ?>> efpi$getLayers();
}
