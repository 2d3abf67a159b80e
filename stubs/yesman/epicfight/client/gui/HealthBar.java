/* Stand-in for Epic Fight's health bar over damaged living entities: drawn while the entity is hurt and visible, as a background and a fill. */
package yesman.epicfight.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class HealthBar extends EntityUI {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("epicfight", "textures/gui/battle_icons.png");

    public boolean shouldDraw(LivingEntity entity, LivingEntityPatch<?> entityPatch, LocalPlayerPatch localPlayerPatch, float partialTicks) {
        return entity.getHealth() < entity.getMaxHealth() && !entity.isInvisible() && !entity.isRemoved();
    }

    public void draw(LivingEntity entity, LivingEntityPatch<?> entityPatch, LocalPlayerPatch localPlayerPatch, PoseStack poseStack,
                     MultiBufferSource buffers, float partialTicks) {
        poseStack.pushPose();
        setupPoseStack(poseStack, entity, 0.0F, entity.getBbHeight() + 0.25F, 0.0F, true, partialTicks);
        float ratio = entity.getHealth() / entity.getMaxHealth();
        drawUIAsLevelModel(poseStack.last(), TEXTURE, buffers, -0.5F, -0.05F, 0.5F, 0.05F, 1, 15, 62, 20, 256);
        drawUIAsLevelModel(poseStack.last(), TEXTURE, buffers, -0.5F, -0.05F, -0.5F + ratio, 0.05F, 1, 10, 1 + (int) (61 * ratio), 15, 256);
        poseStack.popPose();
    }
}
