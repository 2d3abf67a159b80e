/*
 * Stand-in for Minecraft's LivingEntityRenderer: poses its model from the entity, draws it with
 * the entity's texture and then draws its layers, within the entity's scale.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model) {
        super(context);
        this.model = model;
    }

    public M getModel() { return model; }
    public final boolean addLayer(RenderLayer<T, M> layer) { return layers.add(layer); }

    /** Minecraft turns entities named Dinnerbone or Grumm upside down; the stand-in has no names. */
    public static boolean isEntityUpsideDown(LivingEntity entity) { return false; }

    protected void scale(T entity, PoseStack poseStack, float partialTicks) {
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int light) {
        poseStack.pushPose();
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        scale(entity, poseStack, partialTicks);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        float age = entity.tickCount + partialTicks;
        // Limb swing, head yaw and pitch are always zero and the body is never turned by yaw,
        // unlike Minecraft, which takes them from the entity.
        model.prepareMobModel(entity, 0.0F, 0.0F, partialTicks);
        model.setupAnim(entity, 0.0F, 0.0F, age, 0.0F, 0.0F);
        // This is always NO_OVERLAY, unlike Minecraft, which tints the model red while the entity
        // is hurt or dying.
        model.renderToBuffer(poseStack, buffer.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(entity))),
                light, OverlayTexture.NO_OVERLAY, -1);
        for (RenderLayer<T, M> layer : layers) layer.render(poseStack, buffer, light, entity, 0.0F, 0.0F, partialTicks, age, 0.0F, 0.0F);
        poseStack.popPose();
    }
}
