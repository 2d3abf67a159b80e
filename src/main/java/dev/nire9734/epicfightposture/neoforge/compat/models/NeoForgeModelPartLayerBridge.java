/*
 * Re-draws an entity's model-part attachments and render layers with the source model posed from
 * the Epic Fight armature. The public render method checks that the renderer is a
 * LivingEntityRenderer with a HierarchicalModel and gathers its layers through the mixin accessor.
 * It returns early when there is nothing to draw. Otherwise it opens a source-model preparation
 * scope and, inside it, draws attachments first and then replays layers. The replay computes
 * vanilla-style animation arguments, places the stack at the armature root and renders each layer,
 * so one failing layer does not stop the rest.
 */
package dev.nire9734.epicfightposture.neoforge.compat.models;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.compat.humanoid.client.LayerPoseOverrideContext;
import dev.nire9734.epicfightposture.compat.humanoid.client.ModelPartAttachmentPlan;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.neoforge.mixin.NeoForgeLivingEntityRendererLayersAccessor;

import java.util.List;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;

/**
 * Renders {@link RenderLayer}s through their source model with the
 * {@link net.minecraft.client.model.geom.ModelPart} transforms posed from the
 * Epic Fight armature.
 */
public final class NeoForgeModelPartLayerBridge {
    /**
     * Used only to report layers skipped after they throw during replay.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    public static void render(
        LivingEntity entity,
        EntityRenderer<LivingEntity> source,
        MultiBufferSource buffer,
        PoseStack pose,
        int packedLight,
        int overlay,
        float partialTicks,
        ResourceLocation texture,
        Armature armature,
        HumanoidSkeletonDescriptor descriptor,
        ModelPartAttachmentPlan attachments) {
        // Both checks must pass, since the replay needs a living renderer's model and layer list.
        if (!(source instanceof LivingEntityRenderer<?, ?> living)
            || !(living.getModel() instanceof HierarchicalModel<?>)) return;
        // Renderers without the mixin accessor yield an empty list, so only attachments can be
        // drawn for them.
        List<RenderLayer<?, ?>> layers = source instanceof NeoForgeLivingEntityRendererLayersAccessor accessor
            ? accessor.efpi$getLayers()
            : List.of();
        boolean hasAttachments = attachments != null && !attachments.isEmpty();
        boolean hasLayers = layers != null && !layers.isEmpty();
        // Returning here avoids opening the preparation scope when neither step has work.
        if (!hasAttachments && !hasLayers) return;

        // Try-with-resources closes the preparation even if an attachment or layer throws past its
        // own handling.
        try (NeoForgeSourceModelPreparation.Scope prepared =
                 NeoForgeSourceModelPreparation.open(
                     entity,
                     source,
                     partialTicks)) {
            // An inactive preparation means the source model could not be set up, so nothing is
            // drawn.
            if (!prepared.active()) return;
            if (hasAttachments) {
                ModelPartDynamicAttachmentRenderer.renderPrepared(
                    attachments,
                    entity,
                    source,
                    buffer,
                    pose,
                    packedLight,
                    overlay,
                    texture,
                    armature);
            }
            if (hasLayers) {
                replayLayers(
                    entity,
                    living,
                    layers,
                    buffer,
                    pose,
                    packedLight,
                    partialTicks,
                    armature,
                    descriptor);
            }
        }
    }

    /**
     * Raw types let each layer's render be called with this entity without knowing its generic
     * parameters.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void replayLayers(
        LivingEntity entity,
        LivingEntityRenderer renderer,
        List<RenderLayer<?, ?>> layers,
        MultiBufferSource buffer,
        PoseStack stack,
        int packedLight,
        float partialTicks,
        Armature armature,
        HumanoidSkeletonDescriptor descriptor) {
        // Dead or riding entities get zero limb swing and amount, and the amount is capped at 1,
        // e.g. a speed of 1.4 becomes 1.0.
        float limbAmount = entity.isAlive() && !entity.isPassenger()
            ? Math.min(1.0F, entity.walkAnimation.speed(partialTicks))
            : 0.0F;
        float limb = entity.isAlive() && !entity.isPassenger()
            ? entity.walkAnimation.position(partialTicks)
            : 0.0F;
        // Baby limb position is tripled, e.g. 2.0 becomes 6.0.
        if (entity.isBaby()) {
            limb *= 3.0F;
        }
        // rotLerp takes the short way around, e.g. from 350 to 10 at 0.5 it gives 360 rather than
        // 180.
        float bodyYaw = Mth.rotLerp(
            partialTicks,
            entity.yBodyRotO,
            entity.yBodyRot);
        float headYaw = Mth.rotLerp(
            partialTicks,
            entity.yHeadRotO,
            entity.yHeadRot);
        float headPitch = Mth.lerp(
            partialTicks,
            entity.xRotO,
            entity.getXRot());

        // The matching popPose sits in the finally block, after both scopes have closed in reverse
        // order.
        stack.pushPose();
        try (
            NeoForgeSpecialRenderHooks.Scope active =
                NeoForgeSpecialRenderHooks.beginLayerReplay();
            LayerPoseOverrideContext.Scope parts =
                LayerPoseOverrideContext.open(
                    entity,
                    renderer.getModel(),
                    layers,
                    armature,
                    descriptor)
        ) {
            // Starting from the root joint's pose matrix places layer geometry where the armature
            // puts the body.
            MathUtils.mulStack(
                stack,
                armature.getPoseMatrices()[armature.rootJoint.getId()]);
            // Flipping X and Y gives layers the same model space that LivingEntityRenderer sets up
            // before drawing them.
            stack.scale(-1.0F, -1.0F, 1.0F);
            for (RenderLayer layer : layers) {
                // Null entries in the layer list are skipped rather than rendered.
                if (layer == null) continue;
                try {
                    layer.render(
                        stack,
                        buffer,
                        packedLight,
                        entity,
                        limb,
                        limbAmount,
                        partialTicks,
                        entity.tickCount + partialTicks,
                        Mth.wrapDegrees(headYaw - bodyYaw),
                        headPitch);
                } catch (RuntimeException | LinkageError failure) {
                    // The failure is logged at debug level and the loop continues with the next
                    // layer; LinkageError also covers missing classes or methods.
                    LOGGER.debug(
                        "EFPI NeoForge skipped unsupported ModelPart layer {} for {}",
                        layer.getClass().getName(),
                        entity.getType(),
                        failure);
                }
            }
        } finally {
            stack.popPose();
        }
    }

    /**
     * The private constructor prevents instances, since every member is static.
     */
    private NeoForgeModelPartLayerBridge() {}
}
