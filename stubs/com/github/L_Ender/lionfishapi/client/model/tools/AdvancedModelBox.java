/*
 * Stand-in for Lionfish's AdvancedModelBox: a box of its model with cubes, child parts, an offset,
 * a stored default pose and a hidden flag. Drawing translates by the offset and the rotation point
 * in sixteenths of a block, rotates in z, y, x order and scales, draws its cubes unless hidden and
 * then its children; showModel false skips the box with its children.
 */
package com.github.L_Ender.lionfishapi.client.model.tools;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;

import org.joml.Quaternionf;

public class AdvancedModelBox extends BasicModelPart {
    public String boxName;
    public float offsetX;
    public float offsetY;
    public float offsetZ;
    public float defaultPositionX;
    public float defaultPositionY;
    public float defaultPositionZ;
    public float defaultRotationX;
    public float defaultRotationY;
    public float defaultRotationZ;
    public float defaultscaleX;
    public float defaultscaleY;
    public float defaultscaleZ;
    public float defaultOffsetX;
    public float defaultOffsetY;
    public float defaultOffsetZ;
    public boolean scaleChildren;
    public ObjectList<LionfishModelRenderUtils.ModelBox> cubeList = new ObjectArrayList<>();
    public ObjectList<BasicModelPart> childModels = new ObjectArrayList<>();
    private final AdvancedEntityModel<?> model;
    private AdvancedModelBox parent;
    private boolean isHidden;

    public AdvancedModelBox(AdvancedEntityModel<?> model, String name) {
        this.model = model;
        this.boxName = name;
    }

    public AdvancedEntityModel<?> getModel() { return model; }
    public AdvancedModelBox getParent() { return parent; }
    public boolean isHidden() { return isHidden; }
    public void setIsHidden(boolean hidden) { isHidden = hidden; }

    public void addChild(BasicModelPart child) {
        childModels.add(child);
        if (child instanceof AdvancedModelBox box) box.parent = this;
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(offsetX + rotationPointX / 16.0F, offsetY + rotationPointY / 16.0F, offsetZ + rotationPointZ / 16.0F);
        poseStack.mulPose(new Quaternionf().rotationZYX(rotateAngleZ, rotateAngleY, rotateAngleX));
        poseStack.scale(xScale, yScale, zScale);
    }

    @Override
    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
        if (!showModel) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!isHidden) {
            for (LionfishModelRenderUtils.ModelBox cube : cubeList) cube.render(poseStack.last(), consumer, light, overlay, color);
        }
        for (BasicModelPart child : childModels) child.render(poseStack, consumer, light, overlay, color);
        poseStack.popPose();
    }
}
