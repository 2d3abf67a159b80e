/* Stand-in for Lionfish's BasicModelPart: a node of a Lionfish model with its rotation point, angles, scale and visibility. */
package com.github.L_Ender.lionfishapi.client.model.tools;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public abstract class BasicModelPart {
    public float rotationPointX;
    public float rotationPointY;
    public float rotationPointZ;
    public float rotateAngleX;
    public float rotateAngleY;
    public float rotateAngleZ;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean showModel = true;

    public abstract void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color);
}
