/*
 * Handles an entity drawn by a GeckoLib entity renderer while Epic Fight drives its skeleton.
 * syncAndRenderLayers resets every baked bone to its initial snapshot. It then gives the
 * renderer's layers their preRender and per-bone callbacks, using matrices GeckoAttachmentCore
 * builds from the armature's pose matrices. Finally it writes the sampled Epic Fight pose onto the
 * source bones through syncPostRenderAnchors. ADAPTER is how the core reads and writes GeckoLib
 * bones. applyJointAnimationToSourceBone converts one joint transform into bone offsets, rotations
 * and scales. Any failure is caught and logged once per renderer class.
 */
package dev.nire9734.epicfightposture.neoforge.compat.models;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.compat.humanoid.client.GeckoAttachmentCore;
import dev.nire9734.epicfightposture.compat.humanoid.client.GeckoAttachmentMath;
import dev.nire9734.epicfightposture.compat.humanoid.client.GeckoResolvedHumanoidRig;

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
import org.slf4j.Logger;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtil;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.JointTransform;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Bridges GeckoLib renderer layers and Epic Fight joint attachments for partial skeleton handoff. */
final class NeoForgeGeckoAttachmentBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * add returns true only on the first failure for a renderer class, so an error that repeats
     * every frame is logged once.
     */
    private static final Set<Class<?>> WARNED_RENDERERS = ConcurrentHashMap.newKeySet();
    /**
     * Routes the core's bone operations to the private helpers below, GeckoLib's RenderUtil matrix
     * setup and a plain PoseStack multiply.
     */
    private static final GeckoAttachmentCore.BoneAdapter ADAPTER = new GeckoAttachmentCore.BoneAdapter() {
        @Override
        public void resetBone(GeoBone bone) {
            resetBoneToInitial(bone);
        }

        @Override
        public void prepareMatrix(PoseStack stack, GeoBone bone) {
            RenderUtil.prepMatrixForBone(stack, bone);
        }

        @Override
        public void multiplyPose(PoseStack stack, Matrix4f matrix) {
            stack.mulPose(matrix);
        }

        @Override
        public void applyJointAnimation(
                GeoBone bone, Armature armature, Pose pose, int jointId) {
            applyJointAnimationToSourceBone(
                    bone, armature, pose, jointId);
        }
    };

    private NeoForgeGeckoAttachmentBridge() {}

    /** Synchronizes the replaced source skeleton and delivers Gecko layer callbacks once. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static void syncAndRenderLayers(
            LivingEntity gecko,
            LivingEntityPatch<LivingEntity> epicFightPatch,
            EntityRenderer<LivingEntity> sourceRenderer,
            MultiBufferSource bufferSource,
            PoseStack poseStack,
            int packedLight,
            int packedOverlay,
            float partialTicks) {
        // Only a GeoEntityRenderer drawing a GeoAnimatable entity is handled; anything else
        // returns without rendering. The casts to Object let these instanceof checks compile
        // against the declared generic types.
        if (!((Object) sourceRenderer instanceof GeoEntityRenderer geoRenderer)
                || !((Object) gecko instanceof GeoAnimatable animatable)) {
            return;
        }
        try {
            GeoModel geoModel = geoRenderer.getGeoModel();
            ResourceLocation modelLocation = geoModel.getModelResource(animatable);
            BakedGeoModel bakedModel = geoModel.getBakedModel(modelLocation);
            // An unbaked model or one without a bone list returns before anything is reset or
            // rendered.
            if (bakedModel == null || bakedModel.topLevelBones() == null) {
                return;
            }
            // Maps the baked bones onto humanoid roles, keyed by this entity, GeoModel and model
            // location.
            GeckoResolvedHumanoidRig semanticRig = GeckoResolvedHumanoidRig.resolve(
                    bakedModel,
                    GeckoResolvedHumanoidRig.keyFor(gecko, geoModel, modelLocation),
                    GeckoBindPoseTransforms.OPERATIONS);
            // Every bone tree is reset before the replay so values left by GeckoLib's own
            // animation or an earlier frame don't leak into the layer matrices.
            for (GeoBone root : bakedModel.topLevelBones()) {
                GeckoAttachmentCore.resetTree(root, ADAPTER);
            }

            Armature armature = epicFightPatch.getArmature();
            OpenMatrix4f[] poseMatrices = armature.getPoseMatrices();
            // Copied once so preRender and every per-bone callback iterate the same layers.
            List<GeoRenderLayer> layers = new ArrayList<>(geoRenderer.getRenderLayers());
            if (!layers.isEmpty()) {
                ResourceLocation texture = geoRenderer.getTextureLocation(animatable);
                RenderType renderType =
                        geoRenderer.getRenderType(animatable, texture, bufferSource, partialTicks);
                // With no render type there is no buffer. Layers then still get preRender with
                // null type and buffer, but the per-bone replay below is skipped.
                VertexConsumer buffer = renderType == null ? null : bufferSource.getBuffer(renderType);
                for (GeoRenderLayer layer : layers) {
                    layer.preRender(poseStack, animatable, bakedModel, renderType, bufferSource,
                            buffer, partialTicks, packedLight, packedOverlay);
                }

                if (renderType != null && buffer != null) {
                    // A fresh identity stack is handed to the core alongside the caller's live
                    // poseStack.
                    PoseStack bindPose = new PoseStack();
                    for (GeoBone root : bakedModel.topLevelBones()) {
                        GeckoAttachmentCore.replayBoneLayers(
                                root, semanticRig, armature, poseMatrices, poseStack, bindPose, ADAPTER,
                                (bone, matrices) -> {
                                    for (GeoRenderLayer layer : layers) {
                                        layer.renderForBone(matrices, animatable, bone, renderType,
                                                bufferSource, buffer, partialTicks, packedLight,
                                                packedOverlay);
                                    }
                                });
                    }
                }
            }

            // The pose is sampled at partialTicks only after layer rendering and is then pushed
            // onto every bone tree as post-render anchors.
            Pose pose = epicFightPatch.getAnimator().getPose(partialTicks);
            for (GeoBone root : bakedModel.topLevelBones()) {
                GeckoAttachmentCore.syncPostRenderAnchors(
                        root, -1, semanticRig, armature, pose, ADAPTER);
            }
        } catch (Throwable error) {
            // The error is passed after the placeholders' arguments, so SLF4J logs it with its
            // stack trace.
            if (WARNED_RENDERERS.add(sourceRenderer.getClass())) {
                LOGGER.warn("EFPI could not bridge Gecko attachment rendering for {} ({})",
                        sourceRenderer.getClass().getName(), gecko.getType(), error);
            }
        }
    }

    /**
     * Epic Fight translations are scaled by 16 into GeckoLib's pixel units. X translation and all
     * three Euler angles are subtracted from the snapshot, while Y and Z translation are added.
     * For example, snapshot offset (1, 2, 3) with joint translation (0.5, 0.25, 0) gives position
     * (-7, 6, 3). Scales multiply, so snapshot scale 1 with joint scale 1.5 gives 1.5.
     */
    private static void applyJointAnimationToSourceBone(
            GeoBone bone, Armature armature, Pose pose, int jointId) {
        BoneSnapshot snapshot = bone.getInitialSnapshot();
        Joint joint = armature.searchJointById(jointId);
        // A bone without a snapshot, or a joint id the armature doesn't know, leaves the bone
        // untouched.
        if (snapshot == null || joint == null) {
            return;
        }
        // Looked up by joint name. orElseEmpty supplies a transform even when the pose has no
        // entry for this joint.
        JointTransform transform = pose.orElseEmpty(joint.getName());
        Vec3f translation = transform.translation();
        Vec3f scale = transform.scale();
        float[] rotation = GeckoAttachmentMath.quaternionToZyxEuler(transform.rotation());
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

    /**
     * A null bone or one without a snapshot is left as is. Otherwise all nine position, rotation
     * and scale values return to the snapshot, the same baseline applyJointAnimationToSourceBone
     * offsets from.
     */
    private static void resetBoneToInitial(GeoBone bone) {
        if (bone == null) {
            return;
        }
        BoneSnapshot snapshot = bone.getInitialSnapshot();
        if (snapshot != null) {
            bone.setPosX(snapshot.getOffsetX());
            bone.setPosY(snapshot.getOffsetY());
            bone.setPosZ(snapshot.getOffsetZ());
            bone.setRotX(snapshot.getRotX());
            bone.setRotY(snapshot.getRotY());
            bone.setRotZ(snapshot.getRotZ());
            bone.setScaleX(snapshot.getScaleX());
            bone.setScaleY(snapshot.getScaleY());
            bone.setScaleZ(snapshot.getScaleZ());
        }
    }
}
