/* Stand-in for Minecraft's BufferBuilder: keeps the vertices it is given, each with its position, colour, texture coordinates and normal. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    public static final class Vertex {
        public float x, y, z, u, v, normalX, normalY, normalZ;
        public int red, green, blue, alpha, overlay, light;
    }

    private final List<Vertex> vertices = new ArrayList<>();

    public List<Vertex> vertices() { return vertices; }

    private Vertex current() { return vertices.get(vertices.size() - 1); }

    @Override public VertexConsumer addVertex(float x, float y, float z) {
        Vertex vertex = new Vertex();
        vertex.x = x;
        vertex.y = y;
        vertex.z = z;
        vertices.add(vertex);
        return this;
    }

    @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        current().red = red;
        current().green = green;
        current().blue = blue;
        current().alpha = alpha;
        return this;
    }

    @Override public VertexConsumer setUv(float u, float v) {
        current().u = u;
        current().v = v;
        return this;
    }

    @Override public VertexConsumer setOverlay(int overlay) { current().overlay = overlay; return this; }
    @Override public VertexConsumer setLight(int light) { current().light = light; return this; }

    @Override public VertexConsumer setNormal(float x, float y, float z) {
        current().normalX = x;
        current().normalY = y;
        current().normalZ = z;
        return this;
    }
}
