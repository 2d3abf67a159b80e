/*
 * Replays a living renderer's render layers against an Epic Fight armature. hasReplayLayers
 * decides whether there is anything to replay: the renderer must be a LivingEntityRenderer that
 * also implements the mixin layers accessor, and its layer list must be non-empty. replay checks
 * that first, then opens a source-model preparation scope for the entity and frame and runs
 * replayPrepared inside it.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.mixin.client.LivingEntityRendererLayersAccessor;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;

/** Replays a LivingEntityRenderer's render layers against an EpicFight Armature. */
public final class LivingRenderLayerBridge {

    public static boolean hasReplayLayers(EntityRenderer<LivingEntity> renderer) {
        if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)
                || !(livingRenderer instanceof LivingEntityRendererLayersAccessor accessor)) return false;
        // A null list from the accessor is treated the same as an empty one.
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
        // Returning here means no preparation scope is opened for renderers without layers.
        if (!hasReplayLayers(renderer)) return;
        // try-with-resources closes the scope after replayPrepared returns or throws.
        try (SourceModelPreparation.Scope ignored =
                SourceModelPreparation.open(entity, renderer, partialTicks)) {
            replayPrepared(entity, renderer, buffer, poseStack, packedLight, partialTicks, armature,
                    primaryMesh, primaryDescriptor);
        }
    }

    private LivingRenderLayerBridge() {}
}
