/*
 * Stand-in for Iron's Spellbooks' HumanoidRenderer: a GeckoLib renderer of humanoid mobs that
 * draws a cape hanging from the body bone. The cape is one quad placed by GeckoLib's preparation of
 * the body bone and written to the renderer's buffer; the bone is found and drawn by two lambdas
 * of render, the second one holding that preparation.
 */
package io.redspace.ironsspellbooks.entity.mobs;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Mob;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtil;

public class HumanoidRenderer<T extends Mob & GeoAnimatable> extends GeoEntityRenderer<T> {
    public HumanoidRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context, model);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int light) {
        VertexConsumer cape = buffer.getBuffer(getRenderType(entity, getTextureLocation(entity), buffer, partialTicks));
        bones(model.getBakedModel(model.getModelResource(entity)).topLevelBones())
                .filter(bone -> bone.getName().equals("body"))
                .forEach(bone -> {
                    poseStack.pushPose();
                    RenderUtil.prepMatrixForBone(poseStack, bone);
                    cape.addVertex(poseStack.last(), -0.25F, 1.5F, 0.125F).setLight(light);
                    cape.addVertex(poseStack.last(), 0.25F, 1.5F, 0.125F).setLight(light);
                    cape.addVertex(poseStack.last(), 0.25F, 0.5F, 0.125F).setLight(light);
                    cape.addVertex(poseStack.last(), -0.25F, 0.5F, 0.125F).setLight(light);
                    poseStack.popPose();
                });
    }

    private static Stream<GeoBone> bones(List<GeoBone> bones) {
        return bones.stream().flatMap(bone -> Stream.concat(Stream.of(bone), bones(bone.getChildBones())));
    }
}
