/*
 * Builds bind-pose matrices for Gecko bones and cubes on a PoseStack. `pushBone` and `pushCube`
 * each push one level that the caller must pop. `bonePivot`, `boneRotation`, `transformPosition`
 * and `transformNormal` read the top matrix without changing it. While an armor bake context is
 * open, each root bone is first placed under the source bone's whole initial-pose chain.
 * `resetToInitial` walks bone trees and writes the snapshot values back into the live fields.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonQuat;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

/**
 * Computes bind-pose transforms for Gecko models, using initial snapshots rather than live
 * animated values. Every GeckoLib call goes through the loader's Platform, so the same logic
 * serves any GeckoLib build.
 */
public final class GeckoBindPoseCore implements GeckoBindPoseOperations {

    /**
     * A threshold on squared length: below it a transformed normal is returned as is rather than
     * divided by a near-zero length.
     */
    private static final float NORMAL_EPSILON = 1.0E-8F;

    /** The GeckoLib calls of one loader: the initial snapshot and GeckoLib's own matrix helpers. */
    public interface Platform {
        /** Null when the bone has no initial snapshot. */
        InitialSnapshot initialSnapshot(GeoBone bone);

        void prepareBone(PoseStack stack, GeoBone bone);

        void translateCubeToPivot(PoseStack stack, GeoCube cube);

        void rotateCube(PoseStack stack, GeoCube cube);

        void translateCubeAwayFromPivot(PoseStack stack, GeoCube cube);
    }

    /** A bone's initial offsets (sixteenths of a block), rotations (radians) and scales. */
    public record InitialSnapshot(float offsetX, float offsetY, float offsetZ, float rotX, float rotY, float rotZ,
                                  float scaleX, float scaleY, float scaleZ) {}

    private final Platform platform;

    public GeckoBindPoseCore(Platform platform) {
        this.platform = Objects.requireNonNull(platform, "platform");
    }

    /**
     * Returns this same instance, since the core itself implements the operations interface.
     */
    public GeckoBindPoseOperations operations() {
        return this;
    }

    @Override
    public void resetToInitial(BakedGeoModel model) {
        // A null model or a null bone list is a no-op.
        if (model == null || model.topLevelBones() == null) {
            return;
        }

        for (GeoBone root : model.topLevelBones()) {
            resetToInitial(root);
        }
    }

    @Override
    public void pushBone(PoseStack stack, GeoBone bone) {
        // The push comes first, so the caller pops exactly once per `pushBone` call, whether or
        // not the armor branch runs.
        stack.pushPose();
        GeckoArmorBakeTransformContext.State armor =
                GeckoArmorBakeTransformContext.current();
        // Only parentless bones, and only while an armor bake context is open, receive the extra
        // placement. Child bones inherit it through their parent's push.
        if (armor != null && bone != null && bone.getParent() == null) {
            float sx = armor.scaleX();
            float sy = armor.scaleY();
            float sz = armor.scaleZ();

            // The order is: undo the fit scale, apply the source chain's initial pose, flip X and
            // Y, reapply the fit scale, lift 1.5 blocks, and flip again. With an identity chain
            // and unit scale, a root origin maps to (0, −1.5, 0): the flip leaves it at 0, the
            // lift gives (0, 1.5, 0), and the second flip gives (0, −1.5, 0).
            stack.scale(1.0F / sx, 1.0F / sy, 1.0F / sz);
            applyInitialAbsolute(stack, armor.sourceBone());
            stack.scale(-1.0F, -1.0F, 1.0F);
            stack.scale(sx, sy, sz);
            stack.translate(0.0D, 1.5D, 0.0D);
            stack.scale(-1.0F, -1.0F, 1.0F);
        }

        // The platform applies the bone's own transform on top of any armor placement.
        platform.prepareBone(stack, bone);
    }

    @Override
    public SkeletonVec3 bonePivot(PoseStack preparedBoneStack, GeoBone bone) {
        // Pivots are stored in sixteenths, so they are divided by 16 into the stack's block units
        // before being transformed.
        return transformPosition(
                preparedBoneStack,
                new Vector3f(
                        bone.getPivotX() / 16.0F,
                        bone.getPivotY() / 16.0F,
                        bone.getPivotZ() / 16.0F
                )
        );
    }

    @Override
    public SkeletonQuat boneRotation(PoseStack preparedBoneStack) {
        // `getUnnormalizedRotation` does not assume unit basis columns, so the rotation stays
        // correct when the stack carries scale, as it does after an armor fit.
        Quaternionf rotation = new Matrix4f(preparedBoneStack.last().pose())
                .getUnnormalizedRotation(new Quaternionf());
        return new SkeletonQuat(
                rotation.x(),
                rotation.y(),
                rotation.z(),
                rotation.w()
        );
    }

    @Override
    public void pushCube(PoseStack stack, GeoCube cube) {
        stack.pushPose();
        // The cube is rotated about its pivot: move to the pivot, rotate, then move back.
        // Reordering these three calls would rotate about the wrong point.
        platform.translateCubeToPivot(stack, cube);
        platform.rotateCube(stack, cube);
        platform.translateCubeAwayFromPivot(stack, cube);
    }

    @Override
    public SkeletonVec3 transformPosition(PoseStack stack, Vector3f position) {
        // w = 1 makes the matrix's translation apply, so this maps a point rather than a
        // direction.
        Vector4f transformed = new Vector4f(position, 1.0F);
        transformed.mul(stack.last().pose());
        return new SkeletonVec3(
                transformed.x(),
                transformed.y(),
                transformed.z()
        );
    }

    @Override
    public Vector3f transformNormal(PoseStack stack, Vector3f normal) {
        Vector3f transformed = new Vector3f(normal);
        transformed.mul(stack.last().normal());
        // Lengths near zero skip normalisation. For example, a zero normal comes back as (0, 0, 0)
        // instead of NaN.
        if (transformed.lengthSquared() > NORMAL_EPSILON) {
            transformed.normalize();
        }
        return transformed;
    }

    private void applyInitialAbsolute(
            PoseStack stack,
            GeoBone sourceBone
    ) {
        if (sourceBone == null) {
            return;
        }

        // The chain is collected from the source bone up to its root, then reversed so the root's
        // transform is applied first and each child nests inside its parent.
        List<GeoBone> chain = new ArrayList<>();
        for (
                GeoBone cursor = sourceBone;
                cursor != null;
                cursor = cursor.getParent()
        ) {
            chain.add(cursor);
        }
        Collections.reverse(chain);

        for (GeoBone bone : chain) {
            applyInitialBone(stack, bone);
        }
    }

    private void applyInitialBone(PoseStack stack, GeoBone bone) {
        // Without a snapshot, each field falls back to the bone's live value.
        InitialSnapshot snapshot = platform.initialSnapshot(bone);
        float posX = snapshot != null
                ? snapshot.offsetX()
                : bone.getPosX();
        float posY = snapshot != null
                ? snapshot.offsetY()
                : bone.getPosY();
        float posZ = snapshot != null
                ? snapshot.offsetZ()
                : bone.getPosZ();
        float rotX = snapshot != null
                ? snapshot.rotX()
                : bone.getRotX();
        float rotY = snapshot != null
                ? snapshot.rotY()
                : bone.getRotY();
        float rotZ = snapshot != null
                ? snapshot.rotZ()
                : bone.getRotZ();
        float scaleX = snapshot != null
                ? snapshot.scaleX()
                : bone.getScaleX();
        float scaleY = snapshot != null
                ? snapshot.scaleY()
                : bone.getScaleY();
        float scaleZ = snapshot != null
                ? snapshot.scaleZ()
                : bone.getScaleZ();

        // Offsets are in sixteenths and X is negated. The bone then rotates Z, then Y, then X
        // about its pivot before scaling, and zero angles skip their rotation.
        stack.translate(-posX / 16.0F, posY / 16.0F, posZ / 16.0F);
        stack.translate(
                bone.getPivotX() / 16.0F,
                bone.getPivotY() / 16.0F,
                bone.getPivotZ() / 16.0F
        );
        if (rotZ != 0.0F) {
            stack.mulPose(Axis.ZP.rotation(rotZ));
        }
        if (rotY != 0.0F) {
            stack.mulPose(Axis.YP.rotation(rotY));
        }
        if (rotX != 0.0F) {
            stack.mulPose(Axis.XP.rotation(rotX));
        }
        stack.scale(scaleX, scaleY, scaleZ);
        stack.translate(
                -bone.getPivotX() / 16.0F,
                -bone.getPivotY() / 16.0F,
                -bone.getPivotZ() / 16.0F
        );
    }

    /**
     * Walks the tree recursively. A bone without a snapshot keeps its live values, but its
     * children are still reset.
     */
    private void resetToInitial(GeoBone bone) {
        if (bone == null) {
            return;
        }

        InitialSnapshot snapshot = platform.initialSnapshot(bone);
        if (snapshot != null) {
            bone.setPosX(snapshot.offsetX());
            bone.setPosY(snapshot.offsetY());
            bone.setPosZ(snapshot.offsetZ());
            bone.setRotX(snapshot.rotX());
            bone.setRotY(snapshot.rotY());
            bone.setRotZ(snapshot.rotZ());
            bone.setScaleX(snapshot.scaleX());
            bone.setScaleY(snapshot.scaleY());
            bone.setScaleZ(snapshot.scaleZ());
        }

        if (bone.getChildBones() != null) {
            for (GeoBone child : bone.getChildBones()) {
                resetToInitial(child);
            }
        }
    }

}
