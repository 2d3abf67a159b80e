/*
 * Stand-in for Epic Fight's SkinnedMesh: vertices with up to three weighted joints and the
 * triangles between them. Drawing skins each vertex by its joints' skinning matrices (the pose
 * matrix times the joint's inverse bind transform), then writes
 * it through the PoseStack into the render type's buffer. Whether compute shaders back the mesh is
 * asked of ComputeShaderProvider when it is made.
 */
package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.shader.compute.loader.ComputeShaderProvider;

public class SkinnedMesh implements Mesh {
    /** One vertex: position, normal, texture coordinates, joint ids and their weights. */
    public record Vertex(Vector3f position, Vector3f normal, float u, float v, int[] joints, float[] weights) {
    }

    private final List<Vertex> vertices;
    private final int[] triangles;
    private final boolean computeShaderBacked;

    public SkinnedMesh(List<Vertex> vertices, int[] triangles) {
        this.vertices = List.copyOf(vertices);
        this.triangles = triangles.clone();
        this.computeShaderBacked = ComputeShaderProvider.supportComputeShader();
    }

    public List<Vertex> vertices() { return vertices; }
    public int[] triangles() { return triangles.clone(); }

    public void draw(PoseStack poseStack, MultiBufferSource buffers, RenderType renderType, int light, float red, float green,
                     float blue, float alpha, int overlay, Armature armature, OpenMatrix4f[] poseMatrices) {
        VertexConsumer consumer = buffers.getBuffer(renderType);
        for (int index : triangles) {
            Vertex vertex = vertices.get(index);
            Vector4f position = new Vector4f();
            Vector3f normal = new Vector3f();
            for (int i = 0; i < vertex.joints().length; i++) {
                int joint = vertex.joints()[i];
                Matrix4f skin = OpenMatrix4f.exportToMojangMatrix(poseMatrices[joint])
                        .mul(OpenMatrix4f.exportToMojangMatrix(armature.searchJointById(joint).getToOrigin()));
                position.add(skin.transform(new Vector4f(vertex.position(), 1.0F)).mul(vertex.weights()[i]));
                normal.add(skin.transformDirection(new Vector3f(vertex.normal())).mul(vertex.weights()[i]));
            }
            consumer.addVertex(poseStack.last(), position.x(), position.y(), position.z())
                    .setColor(red, green, blue, alpha).setUv(vertex.u(), vertex.v()).setOverlay(overlay).setLight(light)
                    .setNormal(poseStack.last(), normal.x(), normal.y(), normal.z());
        }
    }
}
