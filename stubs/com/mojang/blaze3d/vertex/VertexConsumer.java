/* Stand-in for Minecraft's VertexConsumer: takes vertices with their colour, texture, overlay, light and normal. */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int red, int green, int blue, int alpha);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setOverlay(int overlay);
    VertexConsumer setLight(int light);
    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255), (int) (green * 255), (int) (blue * 255), (int) (alpha * 255));
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector4f position = pose.transform(new Vector4f(x, y, z, 1.0F));
        return addVertex(position.x(), position.y(), position.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    /**
     * The normal is transformed but never renormalized in this stub, whereas Minecraft
     * renormalizes it after a non-uniform scale.
     */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.normal().transform(new Vector3f(x, y, z));
        return setNormal(normal.x(), normal.y(), normal.z());
    }
}
