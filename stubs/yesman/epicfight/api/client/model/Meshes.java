/* Stand-in for Epic Fight's mesh assets: the biped mesh baked from a standard humanoid model, and a spider mesh of one box per spider joint. */
package yesman.epicfight.api.client.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.asset.SelfAccessor;
import yesman.epicfight.api.client.model.transformer.HumanoidModelBaker;
import yesman.epicfight.client.mesh.SpiderMesh;

/**
 * Both meshes are built in code here (the biped from a seven-part humanoid model, the spider as
 * ten flat squares, one for each joint from 1 to 10), unlike Epic Fight, which reads its meshes
 * from model JSON files in its assets.
 */
public final class Meshes {
    public static final AssetAccessor<SkinnedMesh> BIPED = SelfAccessor.create(ResourceLocation.fromNamespaceAndPath("epicfight", "entity/biped"),
            HumanoidModelBaker.VANILLA_TRANSFORMER.transformArmorModel(new HumanoidModel<>(bipedRoot())));
    public static final AssetAccessor<SpiderMesh> SPIDER = SelfAccessor.create(ResourceLocation.fromNamespaceAndPath("epicfight", "entity/spider"), spider());

    private static ModelPart part(float x, float y, float z, float w, float h, float d, float px, float py) {
        ModelPart part = new ModelPart(List.of(new ModelPart.Cube(x, y, z, w, h, d)), Map.of());
        part.setInitialPose(PartPose.offset(px, py, 0));
        part.resetPose();
        return part;
    }

    private static ModelPart bipedRoot() {
        return new ModelPart(List.of(), Map.of(
                "head", part(-4, -8, -4, 8, 8, 8, 0, 0),
                "hat", part(-4, -8, -4, 8, 8, 8, 0, 0),
                "body", part(-4, 0, -2, 8, 12, 4, 0, 0),
                "right_arm", part(-3, -2, -2, 4, 12, 4, -5, 2),
                "left_arm", part(-1, -2, -2, 4, 12, 4, 5, 2),
                "right_leg", part(-2, 0, -2, 4, 12, 4, -1.9F, 12),
                "left_leg", part(-2, 0, -2, 4, 12, 4, 1.9F, 12)));
    }

    private static SpiderMesh spider() {
        List<SkinnedMesh.Vertex> vertices = new ArrayList<>();
        List<Integer> triangles = new ArrayList<>();
        for (int joint = 1; joint < 11; joint++) {
            int first = vertices.size();
            for (int corner = 0; corner < 4; corner++) {
                vertices.add(new SkinnedMesh.Vertex(new Vector3f(corner % 2 * 0.1F, 0.5F, corner / 2 * 0.1F), new Vector3f(0, 1, 0),
                        corner % 2, corner / 2, new int[] {joint}, new float[] {1.0F}));
            }
            triangles.addAll(List.of(first, first + 1, first + 3, first + 3, first + 1, first + 2));
        }
        return new SpiderMesh(vertices, triangles.stream().mapToInt(Integer::intValue).toArray());
    }

    private Meshes() {}
}
