/*
 * Stand-in for Epic Fight's render engine: at each resource reload it collects the patched
 * renderers through the registration event (Epic Fight's own renderers are not stood in for), and
 * it draws a living entity through its patched renderer while the entity's patch overrides
 * rendering, through the vanilla renderer otherwise.
 */
package yesman.epicfight.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.api.client.event.EpicFightClientEventHooks;
import yesman.epicfight.api.client.event.types.registry.RegisterPatchedRenderersEvent;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class RenderEngine {
    private static final Map<EntityType<?>, PatchedEntityRenderer<?, ?, ?, ?>> RENDERERS = new HashMap<>();

    public static synchronized void reloadRenderers(EntityRendererProvider.Context context) {
        Map<EntityType<?>, Function<EntityType<?>, PatchedEntityRenderer<?, ?, ?, ?>>> providers = new HashMap<>();
        EpicFightClientEventHooks.Registry.ADD_PATCHED_ENTITY.post(new RegisterPatchedRenderersEvent.AddEntity(providers, context));
        RENDERERS.clear();
        providers.forEach((type, provider) -> RENDERERS.put(type, provider.apply(type)));
    }

    public static synchronized PatchedEntityRenderer<?, ?, ?, ?> getRenderer(EntityType<?> type) { return RENDERERS.get(type); }

    /** True when the patched renderer drew the entity. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean renderEntity(LivingEntity entity, EntityRenderer renderer, MultiBufferSource buffers, PoseStack poseStack,
                                       int light, float partialTicks) {
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class);
        PatchedEntityRenderer patched = getRenderer(entity.getType());
        if (patch != null && patched != null && patch.overrideRender()) {
            patched.render(entity, patch, renderer, buffers, poseStack, light, partialTicks);
            return true;
        }
        renderer.render(entity, 0.0F, partialTicks, poseStack, buffers, light);
        return false;
    }

    private RenderEngine() {}
}
