/* Stand-in for Minecraft's EntityRenderDispatcher: the renderer of each entity type, made at a resource reload. */
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();

    /** Makes every type's renderer from its provider, as the resource reload does. */
    public EntityRendererProvider.Context onResourceManagerReload(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, new ModelManager());
        Map<EntityType<?>, EntityRenderer<?>> created = new HashMap<>();
        providers.forEach((type, provider) -> created.put(type, provider.create(context)));
        renderers = Map.copyOf(created);
        return context;
    }

    public EntityRenderer<?> getRenderer(EntityType<?> type) { return renderers.get(type); }
}
