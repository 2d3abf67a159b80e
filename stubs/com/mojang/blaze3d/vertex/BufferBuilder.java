/* Stand-in for Minecraft's BufferBuilder: keeps the vertices it is given, each with its position. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    public static final class Vertex {
        public float x, y, z;
    }

    private final List<Vertex> vertices = new ArrayList<>();

    public List<Vertex> vertices() { return vertices; }

    @Override public VertexConsumer addVertex(float x, float y, float z) {
        Vertex vertex = new Vertex();
        vertex.x = x;
        vertex.y = y;
        vertex.z = z;
        vertices.add(vertex);
        return this;
    }

    /**
     * Colour, UV, overlay, light and normal are discarded in this stub, unlike Minecraft's
     * BufferBuilder, which writes them into each vertex.
     */
    @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override public VertexConsumer setOverlay(int overlay) { return this; }
    @Override public VertexConsumer setLight(int light) { return this; }

    @Override public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
