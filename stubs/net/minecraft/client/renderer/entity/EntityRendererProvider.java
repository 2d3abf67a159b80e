/* Stand-in for Minecraft's EntityRendererProvider: makes a renderer from the renderer context. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ModelManager modelManager;

        public Context(EntityRenderDispatcher entityRenderDispatcher, ModelManager modelManager) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.modelManager = modelManager;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
        public ModelManager getModelManager() { return modelManager; }
    }
}
