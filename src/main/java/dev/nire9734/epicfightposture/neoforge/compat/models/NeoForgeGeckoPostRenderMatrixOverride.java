/*
 * Computes a chest-bone matrix from the Epic Fight armature and applies it once, when the same
 * bone is next post-rendered on the same thread. armTorsoFromEpicFight resolves the Gecko humanoid
 * rig, resets the chest bone to its initial snapshot, composes its local bind matrix with the
 * armature, and stores bone and matrix in a ThreadLocal. applyIfPresent then consumes that entry.
 * Arming must come before the matching bone render, and each new arm replaces any pending entry.
 */
package dev.nire9734.epicfightposture.neoforge.compat.models;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.client.GeckoPostRenderSkinMatrix;
import dev.nire9734.epicfightposture.compat.humanoid.client.GeckoResolvedHumanoidRig;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidJoint;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Holds a one-shot, per-thread matrix override that is applied the next time the armed
 * chest bone is post-rendered.
 */
@SuppressWarnings("rawtypes")
public final class NeoForgeGeckoPostRenderMatrixOverride {
    /**
     * Holds at most one pending entry per thread; clear, a matching apply and every new arm remove
     * it.
     */
    private static final ThreadLocal<Entry> NEXT = new ThreadLocal<>();

    private NeoForgeGeckoPostRenderMatrixOverride() {}

    public static void clear() {
        NEXT.remove();
    }

    @SuppressWarnings({"unchecked"})
    public static void armTorsoFromEpicFight(
            LivingEntity entity,
            LivingEntityPatch<?> patch,
            EntityRenderer<?> sourceRenderer) {
        // Cleared first, so any early return or failure below leaves nothing armed from an earlier
        // call.
        clear();
        if (!(sourceRenderer instanceof GeoEntityRenderer geoRenderer)) {
            return;
        }
        if (!(entity instanceof GeoAnimatable)) {
            return;
        }
        try {
            GeoModel model = geoRenderer.getGeoModel();
            ResourceLocation modelLocation = model.getModelResource((GeoAnimatable) entity);
            BakedGeoModel baked = model.getBakedModel(modelLocation);
            if (baked == null || baked.topLevelBones() == null) {
                return;
            }
            GeckoResolvedHumanoidRig rig = GeckoResolvedHumanoidRig.resolve(
                    baked,
                    GeckoResolvedHumanoidRig.keyFor(entity, model, modelLocation),
                    GeckoBindPoseTransforms.OPERATIONS);
            // Without a mapped chest bone there is nothing to override, so the entry stays
            // cleared.
            GeoBone chestSource = rig.sourceBone(HumanoidJoint.CHEST).orElse(null);
            if (chestSource == null) {
                return;
            }
            // Reset the chest bone to its initial snapshot so its local transform is taken in bind pose.
            BoneSnapshot initial = chestSource.getInitialSnapshot();
            // When the bone has no initial snapshot it keeps its current transform, and the local
            // matrix below reflects that pose instead.
            if (initial != null) {
                chestSource.setPosX(initial.getOffsetX());
                chestSource.setPosY(initial.getOffsetY());
                chestSource.setPosZ(initial.getOffsetZ());
                chestSource.setRotX(initial.getRotX());
                chestSource.setRotY(initial.getRotY());
                chestSource.setRotZ(initial.getRotZ());
                chestSource.setScaleX(initial.getScaleX());
                chestSource.setScaleY(initial.getScaleY());
                chestSource.setScaleZ(initial.getScaleZ());
            }
            // Local transform of the chest bone in bind pose.
            PoseStack bindStack = new PoseStack();
            // The stack starts as identity, so the captured matrix holds only this bone's own
            // transform.
            RenderUtil.prepMatrixForBone(bindStack, chestSource);
            Matrix4f localBind = new Matrix4f(bindStack.last().pose());
            Matrix4f finalMatrix = GeckoPostRenderSkinMatrix
                    .compose(patch.getArmature(), localBind);
            // A null result from compose leaves nothing armed.
            if (finalMatrix == null) {
                return;
            }
            NEXT.set(new Entry(chestSource, finalMatrix));
        } catch (RuntimeException | LinkageError ignored) {
            // Any failure, including a GeckoLib linkage mismatch, drops the override rather than
            // leaving a partial one.
            clear();
        }
    }

    /**
     * Matches by object identity, not equality. A different bone returns false and leaves the
     * entry pending for its own bone. On a match the entry is removed before the multiply, so it
     * is applied at most once and the method returns true.
     */
    public static boolean applyIfPresent(PoseStack poseStack, GeoBone bone) {
        Entry pending = NEXT.get();
        if (pending == null || pending.bone != bone) {
            return false;
        }
        NEXT.remove();
        poseStack.mulPose(pending.matrix);
        return true;
    }

    private record Entry(GeoBone bone, Matrix4f matrix) {}
}
