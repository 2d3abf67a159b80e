/* Stand-in for Epic Fight's SingleGroupVertexBuilder: builds one vertex; loadVertexInformation makes a skinned mesh of vertices and each part's index triples. */
package yesman.epicfight.api.client.model;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;
import yesman.epicfight.api.utils.math.Vec2f;
import yesman.epicfight.api.utils.math.Vec3f;

public class SingleGroupVertexBuilder {
    private Vec3f position;
    private Vec3f normal;
    private Vec2f textureCoordinate;
    private Vec3f jointIds;
    private Vec3f jointWeights;
    private int jointNumber;

    public SingleGroupVertexBuilder setPosition(Vec3f position) { this.position = position; return this; }
    public SingleGroupVertexBuilder setNormal(Vec3f normal) { this.normal = normal; return this; }
    public SingleGroupVertexBuilder setTextureCoordinate(Vec2f textureCoordinate) { this.textureCoordinate = textureCoordinate; return this; }
    public SingleGroupVertexBuilder setEffectiveJointIDs(Vec3f jointIds) { this.jointIds = jointIds; return this; }
    public SingleGroupVertexBuilder setEffectiveJointWeights(Vec3f jointWeights) { this.jointWeights = jointWeights; return this; }
    public SingleGroupVertexBuilder setEffectiveJointNumber(int jointNumber) { this.jointNumber = jointNumber; return this; }

    private SkinnedMesh.Vertex build() {
        float[] ids = {jointIds.x, jointIds.y, jointIds.z};
        float[] weights = {jointWeights.x, jointWeights.y, jointWeights.z};
        int[] joints = new int[jointNumber];
        float[] used = new float[jointNumber];
        for (int i = 0; i < jointNumber; i++) {
            joints[i] = (int) ids[i];
            used[i] = weights[i];
        }
        return new SkinnedMesh.Vertex(new Vector3f(position.x, position.y, position.z), new Vector3f(normal.x, normal.y, normal.z),
                textureCoordinate.x, textureCoordinate.y, joints, used);
    }

    /** Each index is stored three times (position, texture and normal index of the same vertex); every third is used. */
    public static SkinnedMesh loadVertexInformation(List<SingleGroupVertexBuilder> vertices, Map<MeshPartDefinition, IntList> indices) {
        List<SkinnedMesh.Vertex> built = new ArrayList<>();
        vertices.forEach(vertex -> built.add(vertex.build()));
        List<Integer> triangles = new ArrayList<>();
        for (IntList list : indices.values()) {
            for (int i = 0; i < list.size(); i += 3) triangles.add(list.getInt(i));
        }
        return new SkinnedMesh(built, triangles.stream().mapToInt(Integer::intValue).toArray());
    }
}
