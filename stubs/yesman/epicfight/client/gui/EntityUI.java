/* Stand-in for Epic Fight's entity UI: places the PoseStack above an entity and draws textured quads into the level. */
package yesman.epicfight.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public abstract class EntityUI {
    public static void setupPoseStack(PoseStack poseStack, LivingEntity entity, float x, float y, float z, boolean lockRotation, float partialTicks) {
        poseStack.translate(x, y, z);
    }

    public static void drawUIAsLevelModel(PoseStack.Pose pose, ResourceLocation texture, MultiBufferSource buffers, float minX, float minY,
                                          float maxX, float maxY, int minU, int minV, int maxU, int maxV, int textureSize) {
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucent(texture));
        float[][] corners = {{minX, minY, minU, maxV}, {maxX, minY, maxU, maxV}, {maxX, maxY, maxU, minV}, {minX, maxY, minU, minV}};
        for (float[] corner : corners) {
            consumer.addVertex(pose, corner[0], corner[1], 0.0F).setColor(-1)
                    .setUv(corner[2] / textureSize, corner[3] / textureSize).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
                    .setNormal(pose, 0.0F, 0.0F, 1.0F);
        }
    }
}
