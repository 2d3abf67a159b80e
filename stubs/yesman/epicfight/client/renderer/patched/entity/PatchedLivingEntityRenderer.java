/* Stand-in for Epic Fight's patched living entity renderer: draws the default mesh, skinned by the posed armature with the entity's texture, then its patched layers. */
package yesman.epicfight.client.renderer.patched.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public abstract class PatchedLivingEntityRenderer<E extends LivingEntity, T extends LivingEntityPatch<E>, M extends EntityModel<E>, R extends LivingEntityRenderer<E, M>, AM extends SkinnedMesh>
        extends PatchedEntityRenderer<E, T, R, AM> {
    private final Map<Class<?>, PatchedLayer<E, T, M>> patchedLayers = new LinkedHashMap<>();

    protected PatchedLivingEntityRenderer(EntityRendererProvider.Context context, EntityType<E> entityType) {
    }

    public void addPatchedLayer(Class<?> originalLayerClass, PatchedLayer<E, T, M> patchedLayer) {
        patchedLayers.put(originalLayerClass, patchedLayer);
    }

    @Override
    public void render(E entity, T entitypatch, R renderer, MultiBufferSource buffer, PoseStack poseStack, int packedLight, float partialTicks) {
        super.render(entity, entitypatch, renderer, buffer, poseStack, packedLight, partialTicks);
        Armature armature = entitypatch.getArmature();
        poseStack.pushPose();
        mulPoseStack(poseStack, armature, entity, entitypatch, partialTicks);
        setArmaturePose(entitypatch, armature, partialTicks);
        getDefaultMesh().get().draw(poseStack, buffer, RenderType.entityCutoutNoCull(renderer.getTextureLocation(entity)), packedLight,
                1.0F, 1.0F, 1.0F, 1.0F, OverlayTexture.NO_OVERLAY, armature, armature.getPoseMatrices());
        for (PatchedLayer<E, T, M> layer : patchedLayers.values()) layer.render(entity, entitypatch, poseStack, buffer, packedLight, armature, partialTicks);
        poseStack.popPose();
    }

    protected float getDefaultLayerHeightCorrection() { return 1.0F; }
}
