/*
 * Bridges GeckoLib render layers and attachment anchors onto an entity that Epic Fight animates,
 * but only when both the renderer and the entity belong to GeckoLib. One pass resolves the baked
 * model and a humanoid rig, resets every bone tree, runs every layer's `preRender`, and replays
 * the layers for each top-level bone with a shared bind stack. It then samples the interpolated
 * Epic Fight pose and syncs anchors per top-level bone. Any failure is caught and logged once per
 * renderer class. `applyJointAnimationToSourceBone` writes one joint's pose onto a Gecko bone,
 * relative to that bone's initial snapshot.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.slf4j.Logger;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.JointTransform;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

final class GeckoAttachmentBridge {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A concurrent set, so `add` returns true only the first time a renderer class fails, even
     * when several threads fail at once; that first failure is the only one logged.
     */
    private static final Set<Class<?>> WARNED_RENDERERS = ConcurrentHashMap.newKeySet();

    static void syncAndRenderLayers(
            LivingEntity entity,
            LivingEntityPatch<LivingEntity> entityPatch,
            EntityRenderer<LivingEntity> sourceRenderer,
            MultiBufferSource bufferSource,
            PoseStack poseStack,
            int packedLight,
            int packedOverlay,
            float partialTicks
    ) {
        // Casting to Object first lets these `instanceof` checks compile against unrelated generic
        // types. Any renderer or entity that is not GeckoLib returns quietly.
        if (!((Object) sourceRenderer instanceof GeoEntityRenderer geoRenderer)
                || !((Object) entity instanceof GeoAnimatable animatable)) {
            return;
        }

        try {
            GeoModel geoModel = geoRenderer.getGeoModel();
            ResourceLocation modelLocation = geoModel.getModelResource(animatable);
            BakedGeoModel bakedModel = geoModel.getBakedModel(modelLocation);
            // With no baked model or no top-level bones there is nothing to sync, and nothing
            // after this line runs.
            if (bakedModel == null || bakedModel.topLevelBones() == null) {
                return;
            }
            GeckoResolvedHumanoidRig semanticRig = GeckoResolvedHumanoidRig.resolve(
                    bakedModel,
                    GeckoResolvedHumanoidRig.keyFor(entity, geoModel, modelLocation)
            );

            // The reset runs over every top-level tree before any layer or anchor step touches the
            // model.
            for (GeoBone top : bakedModel.topLevelBones()) {
                resetTreeToInitial(top);
            }

            Armature armature = entityPatch.getArmature();
            OpenMatrix4f[] poseMatrices = armature.getPoseMatrices();
            // Layers are iterated from a copy, so both loops below see the same list even if the
            // renderer's list changes.
            List<GeoRenderLayer> layers = new ArrayList<>(geoRenderer.getRenderLayers());

            if (!layers.isEmpty()) {
                ResourceLocation texture = geoRenderer.getTextureLocation(animatable);
                RenderType renderType = geoRenderer.getRenderType(animatable, texture, bufferSource, partialTicks);
                // With no render type, the buffer is null too. `preRender` still runs with these
                // nulls, but the replay below is skipped.
                VertexConsumer baseBuffer = renderType == null ? null : bufferSource.m_6299_(renderType);

                for (GeoRenderLayer layer : layers) {
                    layer.preRender(
                            poseStack,
                            animatable,
                            bakedModel,
                            renderType,
                            bufferSource,
                            baseBuffer,
                            partialTicks,
                            packedLight,
                            packedOverlay
                    );
                }

                if (renderType != null && baseBuffer != null) {
                    // One identity PoseStack is shared by every top-level replay, separate from
                    // the entity's own poseStack.
                    PoseStack bindStack = new PoseStack();
                    for (GeoBone top : bakedModel.topLevelBones()) {
                        replayBoneLayers(
                                top,
                                semanticRig,
                                armature,
                                poseMatrices,
                                layers,
                                animatable,
                                renderType,
                                bufferSource,
                                baseBuffer,
                                poseStack,
                                bindStack,
                                packedLight,
                                packedOverlay,
                                partialTicks
                        );
                    }
                }
            }

            // The pose is sampled at `partialTicks` only after the layers have run. Anchor sync
            // then uses this interpolated pose for every top-level tree.
            Pose efPose = entityPatch.getAnimator().getPose(partialTicks);

            for (GeoBone top : bakedModel.topLevelBones()) {
                syncPostRenderAnchors(top, -1, semanticRig, armature, efPose);
            }
        } catch (Throwable throwable) {
            // Catching Throwable keeps one bad renderer from breaking the frame. The throwable is
            // the last logger argument, so SLF4J prints its stack trace.
            if (WARNED_RENDERERS.add(((Object) sourceRenderer).getClass())) {
                LOGGER.warn(
                        "EFPI could not bridge Gecko attachment rendering for {} ({})",
                        ((Object) sourceRenderer).getClass().getName(),
                        entity.m_6095_(),
                        throwable
                );
            }
        }
    }

    private static void applyJointAnimationToSourceBone(
            GeoBone bone,
            Armature armature,
            Pose pose,
            int jointId
    ) {
        BoneSnapshot snapshot = bone.getInitialSnapshot();
        Joint joint = armature.searchJointById(jointId);

        // A bone with no initial snapshot, or a joint id the armature lacks, leaves the bone as it
        // is.
        if (snapshot == null || joint == null) {
            return;
        }

        JointTransform transform = pose.orElseEmpty(joint.getName());
        Vec3f translation = transform.translation();
        Vec3f scale = transform.scale();

        float[] rotation = quaternionToZyxEuler(transform.rotation());

        // Joint translations in blocks are scaled by 16 into Gecko sixteenths, and X is negated.
        // For example, translation.x = 0.25 with offsetX = 2 gives posX = 2 − 4 = −2. Euler angles
        // are subtracted from the snapshot rotations, and the scales multiply the snapshot scales.
        bone.setPosX(snapshot.getOffsetX() - translation.x * 16.0F);
        bone.setPosY(snapshot.getOffsetY() + translation.y * 16.0F);
        bone.setPosZ(snapshot.getOffsetZ() + translation.z * 16.0F);
        bone.setRotX(snapshot.getRotX() - rotation[0]);
        bone.setRotY(snapshot.getRotY() - rotation[1]);
        bone.setRotZ(snapshot.getRotZ() - rotation[2]);
        bone.setScaleX(snapshot.getScaleX() * scale.x);
        bone.setScaleY(snapshot.getScaleY() * scale.y);
        bone.setScaleZ(snapshot.getScaleZ() * scale.z);
    }

    private GeckoAttachmentBridge() {
    }
}
