/*
 * Stand-in for Minecraft's ModelPart: a node of a model with its pose, scale, visibility, cubes
 * and named children. Rendering walks the tree as Minecraft does, translating by the offset in
 * sixteenths of a block, rotating in z, y, x order and scaling, and writes each cube's quads.
 */
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    public final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = List.copyOf(cubes);
        this.children = new LinkedHashMap<>(children);
    }

    public PartPose storePose() { return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot); }
    public PartPose getInitialPose() { return initialPose; }
    public void setInitialPose(PartPose pose) { initialPose = pose; }
    public void resetPose() { loadPose(initialPose); }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) poseStack.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        render(poseStack, consumer, light, overlay, -1);
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw) {
            for (Cube cube : cubes) cube.compile(poseStack.last(), consumer, light, overlay, color);
        }
        for (ModelPart child : children.values()) child.render(poseStack, consumer, light, overlay, color);
        poseStack.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    public void visit(PoseStack poseStack, Visitor visitor) { visit(poseStack, visitor, ""); }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        for (int i = 0; i < cubes.size(); i++) visitor.visit(poseStack.last(), path, i, cubes.get(i));
        children.forEach((name, child) -> child.visit(poseStack, visitor, path + "/" + name));
        poseStack.popPose();
    }

    /** A box in sixteenths of a block, made of six textured quads. */
    public static final class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;
        public final Polygon[] polygons;

        /**
         * This constructor takes no texture offset, growth or mirroring, unlike Minecraft's cube,
         * which takes all three to size the box and place its texture.
         */
        public Cube(float x, float y, float z, float width, float height, float depth) {
            minX = x;
            minY = y;
            minZ = z;
            maxX = x + width;
            maxY = y + height;
            maxZ = z + depth;
            polygons = new Polygon[] {
                face(new Vector3f(0, -1, 0), minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ),
                face(new Vector3f(0, 1, 0), minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ),
                face(new Vector3f(0, 0, -1), maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ),
                face(new Vector3f(0, 0, 1), minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ),
                face(new Vector3f(-1, 0, 0), minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ),
                face(new Vector3f(1, 0, 0), maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ)};
        }

        private static Polygon face(Vector3f normal, float... corners) {
            // Every face stretches over the whole texture, from 0 to 1 in u and v. Minecraft
            // instead cuts each face its own region of the texture sheet, starting at the cube's
            // texture offset.
            float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
            Vertex[] vertices = new Vertex[4];
            for (int i = 0; i < 4; i++) {
                vertices[i] = new Vertex(new Vector3f(corners[i * 3], corners[i * 3 + 1], corners[i * 3 + 2]), uv[i][0], uv[i][1]);
            }
            return new Polygon(vertices, normal);
        }

        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            for (Polygon polygon : polygons) {
                for (Vertex vertex : polygon.vertices()) {
                    consumer.addVertex(pose, vertex.pos().x() / 16.0F, vertex.pos().y() / 16.0F, vertex.pos().z() / 16.0F)
                            .setColor(color).setUv(vertex.u(), vertex.v()).setOverlay(overlay).setLight(light)
                            .setNormal(pose, polygon.normal().x(), polygon.normal().y(), polygon.normal().z());
                }
            }
        }
    }

    public record Polygon(Vertex[] vertices, Vector3f normal) {
    }

    public record Vertex(Vector3f pos, float u, float v) {
    }
}
