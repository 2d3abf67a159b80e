/*
 * Stand-in for GeckoLib's GeoRenderer: what every GeckoLib renderer gives (its model, the
 * animatable it draws, texture, render type and render layers) and the recursive drawing of a
 * bone: placed by RenderUtil, its cubes' quads written unless it is hidden, its children after
 * unless it hides them.
 */
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtil;

public interface GeoRenderer<T extends GeoAnimatable> {
    GeoModel<T> getGeoModel();

    T getAnimatable();

    List<GeoRenderLayer<T>> getRenderLayers();

    default ResourceLocation getTextureLocation(T animatable) {
        return getGeoModel().getTextureResource(animatable);
    }

    default RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.entityCutoutNoCull(texture);
    }

    /**
     * Unlike GeckoLib's, this never calls the render layers' renderForBone for the bone, and it
     * writes every vertex white (setColor -1) with no tint.
     */
    default void renderRecursively(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay) {
        poseStack.pushPose();
        RenderUtil.prepMatrixForBone(poseStack, bone);
        if (!bone.isHidden()) {
            for (GeoCube cube : bone.getCubes()) {
                poseStack.pushPose();
                RenderUtil.translateToPivotPoint(poseStack, cube);
                RenderUtil.rotateMatrixAroundCube(poseStack, cube);
                RenderUtil.translateAwayFromPivotPoint(poseStack, cube);
                for (GeoQuad quad : cube.quads()) {
                    for (GeoVertex vertex : quad.vertices()) {
                        Vector3f position = vertex.position();
                        buffer.addVertex(poseStack.last(), position.x(), position.y(), position.z()).setColor(-1)
                                .setUv(vertex.texU(), vertex.texV()).setOverlay(packedOverlay).setLight(packedLight)
                                .setNormal(poseStack.last(), quad.normal().x(), quad.normal().y(), quad.normal().z());
                    }
                }
                poseStack.popPose();
            }
        }
        if (!bone.isHidingChildren()) {
            for (GeoBone child : bone.getChildBones()) renderRecursively(poseStack, child, buffer, packedLight, packedOverlay);
        }
        poseStack.popPose();
    }
}
