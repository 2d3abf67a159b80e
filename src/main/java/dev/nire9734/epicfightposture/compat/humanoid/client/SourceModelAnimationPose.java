/*
 * Poses a renderer's model from its entity as LivingEntityRenderer does each frame, so hooks on
 * the source model see the pose the renderer would draw. It does not reset the parts: the caller
 * snapshots and resets them first.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class SourceModelAnimationPose {
    /**
     * Mirrors the living renderer's per-frame model setup so source-model hooks see the same pose
     * the renderer would produce. The caller snapshots and resets the parts first.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void apply(LivingEntity entity, EntityModel<?> source, float partialTicks) {
        EntityModel model = source;
        boolean shouldSit = entity.isPassenger() && entity.getVehicle() != null &&
                entity.getVehicle().shouldRiderSit();
        model.riding = shouldSit;
        model.young = entity.isBaby();

        float bodyYaw = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTicks, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headYaw - bodyYaw;
        // When sitting on a living vehicle, the body follows the vehicle and the head is limited
        // to 85 degrees off it. Example: a net yaw of 70 is kept at 70, then 70*70=4900 > 2500, so
        // the body turns by 14 and the net head yaw ends at 56.
        if (shouldSit && entity.getVehicle() instanceof LivingEntity vehicle) {
            bodyYaw = Mth.rotLerp(partialTicks, vehicle.yBodyRotO, vehicle.yBodyRot);
            netHeadYaw = headYaw - bodyYaw;
            float clampedYaw = Mth.clamp(Mth.wrapDegrees(netHeadYaw), -85.0F, 85.0F);
            bodyYaw = headYaw - clampedYaw;
            if (clampedYaw * clampedYaw > 2500.0F) {
                bodyYaw += clampedYaw * 0.2F;
            }
            netHeadYaw = headYaw - bodyYaw;
        }

        float headPitch = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());
        // Upside-down entities have pitch and head yaw mirrored.
        if (LivingEntityRenderer.isEntityUpsideDown(entity)) {
            headPitch *= -1.0F;
            netHeadYaw *= -1.0F;
        }

        float limbSwingAmount = 0.0F;
        float limbSwing = 0.0F;
        // Riders and dead entities keep limbs still, so both swing values stay 0.
        if (!shouldSit && entity.isAlive()) {
            limbSwingAmount = Math.min(1.0F, entity.walkAnimation.speed(partialTicks));
            limbSwing = entity.walkAnimation.position() -
                    entity.walkAnimation.speed() * (1.0F - partialTicks);
            if (entity.isBaby()) {
                // Baby limbs swing three times as fast.
                limbSwing *= 3.0F;
            }
        }

        float ageInTicks = (float) entity.tickCount + partialTicks;
        model.attackTime = entity.getAttackAnim(partialTicks);

        model.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTicks);
        model.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }

    private SourceModelAnimationPose() {
    }
}
