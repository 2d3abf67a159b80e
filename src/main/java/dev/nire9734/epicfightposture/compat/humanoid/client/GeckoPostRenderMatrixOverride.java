/*
 * Replaces one Gecko bone's matrix for a single render on the current thread.
 * armTorsoFromEpicFight finds the resolved chest source bone, resets it to its initial snapshot
 * and measures its local bind matrix before storing an override through arm. applyIfPresent later
 * consumes that entry, but only when the same bone instance is rendered. The state is a
 * ThreadLocal holding at most one entry, which clear or a new arm replaces.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidJoint;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Holds a one-shot, per-thread matrix override for a single Gecko bone,
 * armed from the Epic Fight chest pose for the resolved torso source bone.
 */
public final class GeckoPostRenderMatrixOverride
{
    private static final ThreadLocal<Entry> NEXT = new ThreadLocal<>();

    private GeckoPostRenderMatrixOverride() {}

    public static void clear()
    {
        NEXT.remove();
    }

    public static void armTorsoFromEpicFight(LivingEntity entity,
                                             LivingEntityPatch<LivingEntity> entityPatch,
                                             EntityRenderer<LivingEntity> sourceRenderer)
    {
        // Clearing first means an early return or a failure below leaves no stale override from an
        // earlier entity.
        clear();
        if (!(sourceRenderer instanceof GeoEntityRenderer<?> geoRenderer)
                || !(entity instanceof GeoAnimatable animatable))
        {
            return;
        }

        try
        {
            GeoModel geoModel = geoRenderer.getGeoModel();
            ResourceLocation modelLocation = geoModel.getModelResource(animatable);
            BakedGeoModel bakedModel = geoModel.getBakedModel(modelLocation);
            if (bakedModel == null || bakedModel.topLevelBones() == null) return;

            GeckoResolvedHumanoidRig resolved =
                    GeckoResolvedHumanoidRig.resolve(bakedModel, GeckoResolvedHumanoidRig.keyFor(entity, geoModel, modelLocation));
            GeoBone chestSource = resolved.sourceBone(HumanoidJoint.CHEST).orElse(null);
            if (chestSource == null) return;

            // Capture the chest bone's local matrix in its initial (bind) state.
            resetToInitial(chestSource);
            // A fresh stack holds only the chest bone's own transform, so the matrix copied from
            // it is local and excludes any parent bones.
            PoseStack localBindStack = new PoseStack();
            RenderUtils.prepMatrixForBone(localBindStack, chestSource);
            Matrix4f localBind = new Matrix4f(localBindStack.m_85850_().m_252922_());

            Armature armature = entityPatch.getArmature();
            arm(chestSource, new Matrix4f(skinMatrix).mul(localBind));
        }
        catch (Throwable ignored)
        {
            clear();
        }
    }

    public static void arm(CoreGeoBone bone, Matrix4f matrix)
    {
        // A null bone or matrix disarms instead of storing a partial entry.
        if (bone == null || matrix == null)
        {
            NEXT.remove();
            return;
        }
        // Stores a copy, so later changes to the caller's matrix do not affect the override.
        NEXT.set(new Entry(bone, new Matrix4f(matrix)));
    }

    public static boolean applyIfPresent(PoseStack poseStack, CoreGeoBone bone)
    {
        Entry entry = NEXT.get();
        // Bones are compared by identity; a different bone leaves the entry armed for a later
        // call.
        if (entry == null || entry.bone() != bone) return false;
        NEXT.remove();
        // Removed before it is applied, so each armed matrix is used once; returning true tells
        // the caller that the override took effect.
        poseStack.m_252931_(new Matrix4f(entry.matrix()));
        return true;
    }

    private static void resetToInitial(GeoBone bone)
    {
        // Writes the initial snapshot onto the live bone, overwriting its current position,
        // rotation and scale, with the snapshot offsets becoming its positions; if there is no
        // snapshot, the bone is left unchanged.
        BoneSnapshot snapshot = bone.getInitialSnapshot();
        if (snapshot == null) return;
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

    private record Entry(CoreGeoBone bone, Matrix4f matrix)
    {
    }
}
