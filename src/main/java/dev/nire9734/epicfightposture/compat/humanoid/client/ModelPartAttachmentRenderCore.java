/*
 * Draws a ModelPart attachment plan's meshes on an Epic Fight armature, each while its source part
 * is visible along its path.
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
 * currently visible in the renderer's hierarchical model. The caller opens the source-model
 * scope that poses the model for this frame.
 */
public final class ModelPartAttachmentRenderCore {

    public static void renderPrepared(ModelPartAttachmentPlan plan,
                               LivingEntity entity,
                               EntityRenderer<LivingEntity> renderer,
                               MultiBufferSource buffer,
                               PoseStack poseStack,
                               int packedLight,
                               int overlay,
                               ResourceLocation texture,
                               Armature armature) {
        // Only hierarchical models can be walked by part name. Any other model draws nothing.
        if (plan == null || plan.isEmpty()
                || !(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)
                || !(livingRenderer.getModel() instanceof HierarchicalModel<?> hierarchical)) return;

        ModelPart root = hierarchical.root();
        RenderType renderType = RenderType.entityCutoutNoCull(texture);
        OpenMatrix4f[] poseMatrices = armature.getPoseMatrices();

        for (ModelPartAttachmentPlan.Entry entry : plan.entries()) {
            if (!isOwnGeometryVisible(root, entry.path())) continue;
            entry.mesh().draw(poseStack, buffer, renderType, packedLight,
                    1.0F, 1.0F, 1.0F, 1.0F, overlay, armature, poseMatrices);
        }
    }

    // Every part along the path must be visible, and the last one must not skip drawing.
    private static boolean isOwnGeometryVisible(ModelPart root, List<String> path) {
        ModelPart cursor = root;
        // A hidden root hides every attachment.
        if (!cursor.visible) return false;
        for (String segment : path) {
            try {
                // The child lookup throws for an unknown name. A path that no longer resolves is
                // treated as not visible rather than failing the whole render.
                cursor = cursor.getChild(segment);
            } catch (RuntimeException missing) {
                return false;
            }
            if (!cursor.visible) return false;
        }
        return !cursor.skipDraw;
    }

    private ModelPartAttachmentRenderCore() {}
}
