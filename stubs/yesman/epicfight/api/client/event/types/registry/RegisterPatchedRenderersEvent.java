/* Stand-in for Epic Fight's patched renderer registration: AddEntity collects a patched renderer factory per entity type. */
package yesman.epicfight.api.client.event.types.registry;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.EntityType;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;

public abstract class RegisterPatchedRenderersEvent {
    public static class AddEntity extends RegisterPatchedRenderersEvent {
        private final Map<EntityType<?>, Function<EntityType<?>, PatchedEntityRenderer<?, ?, ?, ?>>> entityRendererProvider;
        private final EntityRendererProvider.Context context;

        public AddEntity(Map<EntityType<?>, Function<EntityType<?>, PatchedEntityRenderer<?, ?, ?, ?>>> entityRendererProvider,
                         EntityRendererProvider.Context context) {
            this.entityRendererProvider = entityRendererProvider;
            this.context = context;
        }

        public void addPatchedEntityRenderer(EntityType<?> type, Function<EntityType<?>, PatchedEntityRenderer<?, ?, ?, ?>> provider) {
            entityRendererProvider.put(type, provider);
        }

        public EntityRendererProvider.Context getContext() { return context; }
    }
}
