/*
 * Wraps the shared attachment render core in a source-model preparation scope. render opens
 * NeoForgeSourceModelPreparation for the entity, renderer and partial tick, and draws the plan
 * inside it. Try-with-resources closes the scope whether drawing returns or throws. renderPrepared
 * skips preparation and goes straight to the core, for callers that already hold an open scope.
 */
package dev.nire9734.epicfightposture.neoforge.compat.models;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.client.ModelPartAttachmentPlan;
import dev.nire9734.epicfightposture.compat.humanoid.client.ModelPartAttachmentRenderCore;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.model.Armature;

/** Renders MODEL_PART attachments from an Epic Fight pose instead of the source bind pose. */
public final class ModelPartDynamicAttachmentRenderer {
    public static void render(
            ModelPartAttachmentPlan plan,
            LivingEntity entity,
            EntityRenderer<LivingEntity> sourceRenderer,
            MultiBufferSource bufferSource,
            PoseStack poseStack,
            int packedLight,
            int packedOverlay,
            float partialTicks,
            ResourceLocation texture,
            Armature armature) {
        // A null or empty plan returns before any preparation scope is opened, so entities with
        // nothing to draw do no setup work.
        if (plan == null || plan.isEmpty()) {
            return;
        }
        // The scope closes when the block exits, normally or by exception, so whatever it set up
        // on the source model doesn't outlive this call.
        try (NeoForgeSourceModelPreparation.Scope preparation =
                NeoForgeSourceModelPreparation.open(entity, sourceRenderer, partialTicks)) {
            renderPrepared(
                    plan,
                    entity,
                    sourceRenderer,
                    bufferSource,
                    poseStack,
                    packedLight,
                    packedOverlay,
                    texture,
                    armature);
        }
    }

    /**
     * Takes no partialTicks, because render uses that value only to open the scope. Callers must
     * already have prepared the source model.
     */
    public static void renderPrepared(
            ModelPartAttachmentPlan plan,
            LivingEntity entity,
            EntityRenderer<LivingEntity> sourceRenderer,
            MultiBufferSource bufferSource,
            PoseStack poseStack,
            int packedLight,
            int packedOverlay,
            ResourceLocation texture,
            Armature armature) {
        ModelPartAttachmentRenderCore.renderPrepared(
                plan, entity, sourceRenderer, bufferSource, poseStack,
                packedLight, packedOverlay, texture, armature);
    }

    private ModelPartDynamicAttachmentRenderer() {}
}
