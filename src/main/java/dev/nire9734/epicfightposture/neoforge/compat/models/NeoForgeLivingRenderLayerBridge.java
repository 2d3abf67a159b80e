/*
 * Replays a living renderer's RenderLayers against an Epic Fight armature and primary skinned
 * mesh. replay checks that layers exist, opens a source-model preparation scope for the whole
 * replay and hands off to replayPrepared. replayPrepared re-validates its inputs and runs
 * LivingRenderLayerReplay inside a layer-replay hook scope. Layers are read through the
 * NeoForgeLivingEntityRendererLayersAccessor interface, so a renderer that does not implement it
 * counts as having no layers.
 */
package dev.nire9734.epicfightposture.neoforge.compat.models;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.client.LivingRenderLayerReplay;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.neoforge.mixin.NeoForgeLivingEntityRendererLayersAccessor;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;

public final class NeoForgeLivingRenderLayerBridge {
    /**
     * True only when the renderer is a LivingEntityRenderer that exposes a non-null, non-empty
     * layer list.
     */
    public static boolean hasReplayLayers(EntityRenderer<LivingEntity> renderer) {
        if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) {
            return false;
        }
        if (!(livingRenderer instanceof NeoForgeLivingEntityRendererLayersAccessor accessor)) {
            return false;
        }
        List<RenderLayer<?, ?>> layers = accessor.efpi$getLayers();
        return layers != null && !layers.isEmpty();
    }

    public static void replay(LivingEntity entity,
                              EntityRenderer<LivingEntity> renderer,
                              MultiBufferSource buffer,
                              PoseStack poseStack,
                              int packedLight,
                              float partialTicks,
                              Armature armature,
                              SkinnedMesh primaryMesh,
                              HumanoidSkeletonDescriptor primaryDescriptor) {
        // Checked before the preparation scope opens, so renderers without layers skip that work
        // entirely.
        if (!hasReplayLayers(renderer)) {
            return;
        }
        // Keep the source model prepared for the whole layer replay.
        try (NeoForgeSourceModelPreparation.Scope prepared =
                     NeoForgeSourceModelPreparation.open(entity, renderer, partialTicks)) {
            // An inactive scope still closes through try-with-resources, and no layer is rendered.
            if (!prepared.active()) {
                return;
            }
            replayPrepared(entity, renderer, buffer, poseStack, packedLight, partialTicks,
                    armature, primaryMesh, primaryDescriptor);
        }
    }

    /**
     * Package-private, so it can be reached without going through replay; it therefore repeats the
     * renderer and layer checks and also rejects a null armature.
     */
    static void replayPrepared(LivingEntity entity,
                               EntityRenderer<LivingEntity> renderer,
                               MultiBufferSource buffer,
                               PoseStack poseStack,
                               int packedLight,
                               float partialTicks,
                               Armature armature,
                               SkinnedMesh primaryMesh,
                               HumanoidSkeletonDescriptor primaryDescriptor) {
        if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) {
            return;
        }
        if (!(livingRenderer instanceof NeoForgeLivingEntityRendererLayersAccessor accessor)) {
            return;
        }
        if (armature == null) {
            return;
        }
        List<RenderLayer<?, ?>> layers = accessor.efpi$getLayers();
        if (layers == null || layers.isEmpty()) {
            return;
        }
        // Raw type, so the generically typed model and layers can be passed to the replay without
        // matching their type parameters.
        @SuppressWarnings({"unchecked", "rawtypes"})
        EntityModel model = livingRenderer.getModel();
        // The hook scope is open only while LivingRenderLayerReplay.render runs, and it closes
        // even if that call throws.
        try (NeoForgeSpecialRenderHooks.Scope ignoredLayer =
                     NeoForgeSpecialRenderHooks.beginLayerReplay()) {
            LivingRenderLayerReplay.render(
                    entity,
                    model,
                    layers,
                    buffer,
                    poseStack,
                    packedLight,
                    partialTicks,
                    armature,
                    primaryMesh,
                    primaryDescriptor);
        }
    }

    private NeoForgeLivingRenderLayerBridge() {}
}
