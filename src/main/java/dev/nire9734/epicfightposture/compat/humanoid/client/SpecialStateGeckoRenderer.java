/*
 * Renders an entity through Epic Fight's patched pipeline with a fixed skinned mesh, then lets
 * Gecko attachment layers draw against the same armature. render first tries a humanoid delegate:
 * when the patch is a LightweightHumanoidPatch and the source renderer's model is a HumanoidModel,
 * it bakes that model into a SkinnedMesh, caches a SpecialStateHumanoidRenderer per model and
 * entity type, and hands the frame to it. Otherwise it poses the armature and draws the mesh. It
 * then replays layers inside a GeckoArmorSkinnedMeshBridge frame with the Gecko replay counter
 * raised, and finally calls GeckoPostRenderMatrixOverride.armTorsoFromEpicFight.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.LightweightHumanoidPatch;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.asset.SelfAccessor;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.client.model.transformer.HumanoidModelBaker;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class SpecialStateGeckoRenderer extends PatchedEntityRenderer<LivingEntity, LivingEntityPatch<LivingEntity>, EntityRenderer<LivingEntity>, SkinnedMesh> {
    /**
     * Weak keys let an entry drop once its HumanoidModel is no longer reachable elsewhere.
     * humanoidFallback and clearFallbackCache lock on the map itself, so the lookup-then-create
     * step in humanoidFallback runs as one unit.
     */
    private static final Map<HumanoidModel<?>, Map<EntityType<?>, SpecialStateHumanoidRenderer>> HUMANOID_FALLBACKS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private final AssetAccessor<SkinnedMesh> mesh;
    private final HumanoidSkeletonDescriptor skeleton;
    private final EntityRendererProvider.Context context;

    /**
     * Drops every cached fallback, so the next render of each model bakes it again.
     */
    static void clearFallbackCache() {
        synchronized (HUMANOID_FALLBACKS) {
            HUMANOID_FALLBACKS.clear();
        }
    }

    public SpecialStateGeckoRenderer(AssetAccessor<SkinnedMesh> mesh, HumanoidSkeletonDescriptor skeleton,
            EntityRendererProvider.Context context) {
        this.mesh = mesh;
        this.skeleton = skeleton;
        this.context = context;
    }

    @Override
    public void render(LivingEntity entity, LivingEntityPatch<LivingEntity> entitypatch,
            EntityRenderer<LivingEntity> renderer, MultiBufferSource buffer, PoseStack poseStack,
            int packedLight, float partialTicks) {
        // When the delegate renders, it replaces everything below, including the super.render
        // call.
        if (renderHumanoidDelegateIfPresent(entity, entitypatch, renderer, buffer, poseStack,
                packedLight, partialTicks)) {
            return;
        }
        super.render(entity, entitypatch, renderer, buffer, poseStack, packedLight, partialTicks);
        Minecraft mc = Minecraft.m_91087_();
        ResourceLocation textureLocation = renderer.m_5478_(entity);
        Armature armature = entitypatch.getArmature();
        int overlay = OverlayTexture.m_118093_(0, OverlayTexture.m_118096_(entity.f_20916_ > 5));
        // This push is paired with the pop in the outer finally, so a throw from posing, drawing
        // or layer replay never leaves the pose stack unbalanced.
        poseStack.m_85836_();
        try {
            mulPoseStack(poseStack, armature, entity, entitypatch, partialTicks);
            setArmaturePose(entitypatch, armature, partialTicks);
            SkinnedMesh runtimeMesh = mesh.get();

            // As in vanilla, an invisible entity is hidden from the local player, unless that
            // player may still see it (a spectator), who sees it translucent at 0.15 alpha.
            float baseAlpha = entity.m_20145_() ? 0.15F : 1.0F;
            if (!entity.m_20177_(mc.f_91074_)) runtimeMesh.draw(poseStack, buffer, baseAlpha < 1.0F ? RenderType.m_110473_(textureLocation) : RenderType.m_110458_(textureLocation), packedLight, 1.0F, 1.0F, 1.0F, baseAlpha, overlay, armature, armature.getPoseMatrices());
            if (mc.m_91314_(entity)) {
                runtimeMesh.draw(poseStack, buffer, RenderType.m_110491_(textureLocation), packedLight, 1.0F, 1.0F, 1.0F, 1.0F, overlay, armature, armature.getPoseMatrices());
            }
            // The counter is raised before the frame opens and lowered in finally after the frame
            // closes, so isGeckoArmorReplayActive is true throughout the layer replay even if it
            // throws.
            SpecialRenderHooks.beginGeckoArmorReplay();
            try (GeckoArmorSkinnedMeshBridge.FrameScope ignored = GeckoArmorSkinnedMeshBridge.openFrame(
                    entity, armature, skeleton, poseStack)) {
                GeckoAttachmentBridge.syncAndRenderLayers(entity, entitypatch, renderer, buffer,
                        poseStack, packedLight, overlay, partialTicks);
            } finally {
                SpecialRenderHooks.endGeckoArmorReplay();
            }
            // Reached only when layer replay did not throw, and while the entity's transform is
            // still pushed on the pose stack.
            GeckoPostRenderMatrixOverride.armTorsoFromEpicFight(entity, entitypatch, renderer);
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * Returns false, falling through to the fixed-mesh path, when any of the three type checks
     * fails or no fallback could be built. The renderer cast is unchecked because only the model's
     * type was tested.
     */
    private boolean renderHumanoidDelegateIfPresent(LivingEntity entity,
            LivingEntityPatch<LivingEntity> entitypatch,
            EntityRenderer<LivingEntity> renderer,
            MultiBufferSource buffer, PoseStack poseStack, int packedLight,
            float partialTicks) {
        if (!(entitypatch instanceof LightweightHumanoidPatch lightweightPatch) ||
                !(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer) ||
                !(livingRenderer.m_7200_() instanceof HumanoidModel<?> humanoidModel)) {
            return false;
        }
        SpecialStateHumanoidRenderer fallback = humanoidFallback(entity, humanoidModel);
        if (fallback == null) {
            return false;
        }
        fallback.render(entity, lightweightPatch,
                (LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>>)
                        livingRenderer,
                buffer, poseStack, packedLight, partialTicks);
        return true;
    }

    /**
     * Reuses the cached renderer for this model and entity type. On a miss, the model is baked
     * with VANILLA_TRANSFORMER inside RuntimeMeshOwnership.callOwned. A null bake or any Throwable
     * returns null without caching anything, so a failing model is tried again on every render.
     */
    private SpecialStateHumanoidRenderer humanoidFallback(LivingEntity entity,
            HumanoidModel<?> humanoidModel) {
        synchronized (HUMANOID_FALLBACKS) {
            EntityType<?> entityType = entity.m_6095_();
            Map<EntityType<?>, SpecialStateHumanoidRenderer> byType =
                    HUMANOID_FALLBACKS.computeIfAbsent(humanoidModel, ignored -> new HashMap<>());
            SpecialStateHumanoidRenderer cached = byType.get(entityType);
            if (cached != null) {
                return cached;
            }

            try {
                SkinnedMesh baked = RuntimeMeshOwnership.callOwned(() ->
                        HumanoidModelBaker.VANILLA_TRANSFORMER.transformArmorModel(humanoidModel));
                if (baked == null) {
                    return null;
                }
                // The mesh id joins the type id with the model's identity hash in hex; for
                // example, type minecraft:zombie with hash 1b6d3586 gives
                // epicfight_posture_integration:runtime_hybrid/minecraft/zombie/1b6d3586. With no
                // type id, the namespace and path become epicfight_posture_integration and
                // unknown.
                ResourceLocation entityId = EntityType.m_20613_(entityType);
                String namespace = entityId == null ? "epicfight_posture_integration" : entityId.m_135827_();
                String path = entityId == null ? "unknown" : entityId.m_135815_();
                ResourceLocation runtimeMeshId = new ResourceLocation(
                        "epicfight_posture_integration",
                        "runtime_hybrid/" + namespace + "/" + path + "/" +
                                Integer.toHexString(System.identityHashCode(humanoidModel)));
                AssetAccessor<SkinnedMesh> accessor = (AssetAccessor)
                        SelfAccessor.create(runtimeMeshId, baked);
                SpecialStateHumanoidRenderer created =
                        new SpecialStateHumanoidRenderer(context, entityType, accessor);
                byType.put(entityType, created);
                return created;
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    /**
     * Returns the fixed mesh passed to the constructor, never a baked fallback mesh.
     */
    public AssetAccessor<SkinnedMesh> getDefaultMesh() {
        return mesh;
    }
}
