/* Stand-in for Lionfish's LionfishModelRenderUtils: the cube of an AdvancedModelBox, six textured quads in sixteenths of a block. */
package com.github.L_Ender.lionfishapi.client.model.tools;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;

public final class LionfishModelRenderUtils {
    public static final class ModelBox {
        public final float posX1;
        public final float posY1;
        public final float posZ1;
        public final float posX2;
        public final float posY2;
        public final float posZ2;
        private final TexturedQuad[] quads;

        public ModelBox(float x, float y, float z, float width, float height, float depth) {
            posX1 = x;
            posY1 = y;
            posZ1 = z;
            posX2 = x + width;
            posY2 = y + height;
            posZ2 = z + depth;
            // The faces of a Minecraft box of the same size, as Lionfish's own quads.
            quads = Arrays.stream(new ModelPart.Cube(x, y, z, width, height, depth).polygons).map(polygon -> new TexturedQuad(
                    Arrays.stream(polygon.vertices()).map(vertex -> new PositionTextureVertex(vertex.pos(), vertex.u(), vertex.v()))
                            .toArray(PositionTextureVertex[]::new), polygon.normal())).toArray(TexturedQuad[]::new);
        }

        public void render(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            for (TexturedQuad quad : quads) {
                for (PositionTextureVertex vertex : quad.vertexPositions) {
                    consumer.addVertex(pose, vertex.position.x() / 16.0F, vertex.position.y() / 16.0F, vertex.position.z() / 16.0F)
                            .setColor(color).setUv(vertex.textureU, vertex.textureV).setOverlay(overlay).setLight(light)
                            .setNormal(pose, quad.normal.x(), quad.normal.y(), quad.normal.z());
                }
            }
        }
    }

    static final class TexturedQuad {
        final PositionTextureVertex[] vertexPositions;
        final Vector3f normal;

        TexturedQuad(PositionTextureVertex[] vertexPositions, Vector3f normal) {
            this.vertexPositions = vertexPositions;
            this.normal = normal;
        }
    }

    static final class PositionTextureVertex {
        final Vector3f position;
        final float textureU;
        final float textureV;

        PositionTextureVertex(Vector3f position, float textureU, float textureV) {
            this.position = position;
            this.textureU = textureU;
            this.textureV = textureV;
        }
    }

    private LionfishModelRenderUtils() {}
}
