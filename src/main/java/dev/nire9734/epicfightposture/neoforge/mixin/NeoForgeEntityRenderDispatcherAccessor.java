/*
 * A Mixin accessor that exposes the render dispatcher's private renderers map, keyed by entity
 * type, to code that casts the dispatcher to this interface.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityRenderDispatcher.class)
public interface NeoForgeEntityRenderDispatcherAccessor {
    @Accessor("renderers")
    Map<EntityType<?>, EntityRenderer<?>> efpi$getRenderers();
}
