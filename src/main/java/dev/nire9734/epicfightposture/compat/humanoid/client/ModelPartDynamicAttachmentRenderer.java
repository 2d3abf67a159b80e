/*
 * Draws a ModelPart attachment plan for one frame. It opens the source-model preparation scope for
 * the entity, renderer and partial tick, and hands the plan to renderPrepared inside it.
 * renderPrepared takes the same arguments except partialTicks. A null or empty plan returns before
 * any scope is opened.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Draws the skinned meshes of ModelPart attachments whose source parts are
 * currently visible in the renderer's hierarchical model.
 */
public final class ModelPartDynamicAttachmentRenderer {

    public static void render(ModelPartAttachmentPlan plan,
                                      LivingEntity entity,
                                      EntityRenderer<LivingEntity> renderer,
                                      MultiBufferSource buffer,
                                      PoseStack poseStack,
                                      int packedLight,
                                      int overlay,
                                      float partialTicks,
                                      ResourceLocation texture,
                                      Armature armature) {
        // Checked here so no preparation scope is opened when there is nothing to draw.
        if (plan == null || plan.isEmpty()) return;
        // try-with-resources closes the scope after renderPrepared returns or throws, so the model
        // is released from the frame's preparation on every path.
        try (SourceModelPreparation.Scope ignored =
                SourceModelPreparation.open(entity, renderer, partialTicks)) {
            renderPrepared(plan, entity, renderer, buffer, poseStack,
                    packedLight, overlay, texture, armature);
        }
    }

    private ModelPartDynamicAttachmentRenderer() {}
}
