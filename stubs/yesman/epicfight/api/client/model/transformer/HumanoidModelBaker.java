/*
 * Stand-in for Epic Fight's humanoid model baker: turns a HumanoidModel's parts into a skinned
 * mesh, each part's cubes weighted wholly to the biped joint that moves that part (head and hat
 * to Head, body to Chest, arms to Arm_R and Arm_L, legs to Thigh_R and Thigh_L), in block units
 * with y up.
 */
package yesman.epicfight.api.client.model.transformer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import org.joml.Vector3f;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.gameasset.Armatures;

public class HumanoidModelBaker {
    public static final HumanoidModelBaker VANILLA_TRANSFORMER = new HumanoidModelBaker();

    public SkinnedMesh transformArmorModel(HumanoidModel<?> model) {
        Map<ModelPart, String> joints = new LinkedHashMap<>();
        joints.put(model.head, "Head");
        joints.put(model.hat, "Head");
        joints.put(model.body, "Chest");
        joints.put(model.rightArm, "Arm_R");
        joints.put(model.leftArm, "Arm_L");
        joints.put(model.rightLeg, "Thigh_R");
        joints.put(model.leftLeg, "Thigh_L");
        List<SkinnedMesh.Vertex> vertices = new ArrayList<>();
        List<Integer> triangles = new ArrayList<>();
        joints.forEach((part, joint) -> {
            int id = Armatures.BIPED.get().searchJointByName(joint).getId();
            PoseStack stack = new PoseStack();
            stack.translate(0.0F, 1.5F, 0.0F);
            stack.scale(-1.0F, -1.0F, 1.0F);
            part.visit(stack, (pose, path, index, cube) -> cube.compile(pose, new com.mojang.blaze3d.vertex.VertexConsumer() {
                private Vector3f position;

                @Override public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) {
                    position = new Vector3f(x, y, z);
                    return this;
                }
                @Override public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) { return this; }
                @Override public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) {
                    vertices.add(new SkinnedMesh.Vertex(position, new Vector3f(0, 1, 0), u, v, new int[] {id}, new float[] {1.0F}));
                    if (vertices.size() % 4 == 0) {
                        int first = vertices.size() - 4;
                        triangles.addAll(List.of(first, first + 1, first + 3, first + 3, first + 1, first + 2));
                    }
                    return this;
                }
                @Override public com.mojang.blaze3d.vertex.VertexConsumer setOverlay(int overlay) { return this; }
                @Override public com.mojang.blaze3d.vertex.VertexConsumer setLight(int light) { return this; }
                // The normals that compile passes here are dropped, and every vertex gets the up
                // normal (0, 1, 0), unlike Epic Fight's baker, which keeps each face's own normal.
                @Override public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) { return this; }
            }, 0, 0, -1));
        });
        return vertices.isEmpty() ? null : new SkinnedMesh(vertices, triangles.stream().mapToInt(Integer::intValue).toArray());
    }
}
