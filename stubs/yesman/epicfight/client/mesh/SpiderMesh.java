/* Stand-in for Epic Fight's spider mesh. */
package yesman.epicfight.client.mesh;

import java.util.List;

import yesman.epicfight.api.client.model.SkinnedMesh;

public class SpiderMesh extends SkinnedMesh {
    public SpiderMesh(List<Vertex> vertices, int[] triangles) {
        super(vertices, triangles);
    }
}
