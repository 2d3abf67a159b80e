/*
 * Turns a Gecko baked model into one skinned mesh for Epic Fight. analyseAndBake resolves the
 * humanoid rig, records its snapshot, resets the model to its initial state, then walks the
 * top-level bones depth-first. bakeBone pushes each bone's transform, bakes its cubes through
 * bakeCube and recurses into its children. bakeCube moves each quad's vertices through the
 * accumulated stack and looks up skin weights for each vertex. All triangles go into a single mesh
 * part, and any failure comes back as an unsupported Result with a reason instead of an exception.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.retarget.HumanoidSkinWeightResolver;
import dev.nire9734.epicfightposture.compat.humanoid.rig.SourceNodeHeuristics;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.MeshPartDefinition;
import yesman.epicfight.api.client.model.SingleGroupVertexBuilder;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec2f;
import yesman.epicfight.api.utils.math.Vec3f;

/**
 * Bakes a Gecko bind model into the skinned mesh consumed by Epic Fight,
 * using skin weights from the resolved humanoid rig.
 */
public final class GeckoHumanoidMeshAdapter
{
    /**
     * One part shared by every baked mesh, so all indices collect under a single key.
     */
    private static final MeshPartDefinition PART = new RuntimeGeoPart("gecko_humanoid");

    private GeckoHumanoidMeshAdapter() {}

    public static Result analyseAndBake(BakedGeoModel model, SkeletonKey key, GeckoBindPoseOperations operations)
    {
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(key, "key");
        try
        {
            GeckoResolvedHumanoidRig resolved = GeckoResolvedHumanoidRig.resolve(model, key, operations);
            RigFixtureCapture.capture(resolved.snapshot());
            HumanoidSkeletonDescriptor descriptor = resolved.descriptor();
            HumanoidSkinWeightResolver weights = resolved.weights();

            // Resetting just before the walk makes the vertices come from the bones' initial state
            // rather than whatever pose they last held.
            operations.resetToInitial(model);
            List<SingleGroupVertexBuilder> vertices = new ArrayList<>();
            Map<MeshPartDefinition, IntList> indices = new LinkedHashMap<>();
            PoseStack stack = new PoseStack();
            int rootIndex = 0;
            // Roots get node ids r0, r1 and so on, and each child appends its index, so the second
            // child of the first root is r0/1. Each root's path starts with its own name.
            for (GeoBone root : model.topLevelBones())
            {
                bakeBone(root, "r" + rootIndex, List.of(root.getName()), stack, weights, vertices, indices, false, operations);
                rootIndex++;
            }

            // A walk that emits no vertices, for instance when every cube is hidden or skipped,
            // becomes an unsupported result rather than an empty mesh.
            SkinnedMesh mesh = vertices.isEmpty() ? null : SingleGroupVertexBuilder.loadVertexInformation(vertices, indices);
            return mesh == null
                    ? Result.unsupported("mesh bake produced no body vertices")
                    : Result.supported(descriptor, mesh);
        }
        catch (Throwable t)
        {
            // The reason keeps the exception's simple class name and its message in parentheses
            // when there is one, such as "...failed: IllegalStateException (bad bone)".
            return Result.unsupported("shared Gecko humanoid pipeline failed: "
                    + t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : " (" + t.getMessage() + ")"));
        }
    }

    private static void bakeBone(GeoBone bone, String nodeId, List<String> path, PoseStack stack,
                                 HumanoidSkinWeightResolver weights,
                                 List<SingleGroupVertexBuilder> vertices,
                                 Map<MeshPartDefinition, IntList> indices,
                                 boolean inheritedAttachment, GeckoBindPoseOperations operations)
    {
        if (bone == null) return;
        // Once any bone on the path counts as an attachment, every descendant inherits the flag
        // and bakes no cubes, though the walk still visits them.
        boolean attachment = inheritedAttachment || SourceNodeHeuristics.pathHasAttachment(path);
        // popPose at the end balances this push, which assumes pushBone adds exactly one pose;
        // each sibling therefore starts from the same parent transform.
        operations.pushBone(stack, bone);
        // A hidden bone drops only its own cubes; its children are still baked unless it also
        // hides its children.
        if (!bone.isHidden() && !attachment && bone.getCubes() != null)
        {
            for (GeoCube cube : bone.getCubes())
            {
                if (GeckoGeometryHeuristics.isLayoutReferenceCube(bone, cube)) continue;
                bakeCube(nodeId, cube, stack, weights, vertices, indices, operations);
            }
        }
        if (!bone.isHidingChildren() && bone.getChildBones() != null)
        {
            int childIndex = 0;
            for (GeoBone child : bone.getChildBones())
            {
                // Each child gets its own immutable copy of the path, so siblings never share or
                // modify one list.
                List<String> childPath = new ArrayList<>(path);
                childPath.add(child.getName());
                bakeBone(child, nodeId + "/" + childIndex, List.copyOf(childPath), stack, weights, vertices, indices, attachment, operations);
                childIndex++;
            }
        }
        stack.popPose();
    }

    private static void bakeCube(String nodeId, GeoCube cube, PoseStack stack,
                                 HumanoidSkinWeightResolver weights,
                                 List<SingleGroupVertexBuilder> vertices,
                                 Map<MeshPartDefinition, IntList> indices, GeckoBindPoseOperations operations)
    {
        if (cube == null || cube.quads() == null) return;
        operations.pushCube(stack, cube);
        for (GeoQuad quad : cube.quads())
        {
            if (!isRenderableQuad(quad)) continue;
            // Transformed once and shared by all four vertices of the quad; first records the mesh
            // index of the quad's first vertex for triangulation.
            Vector3f normal = operations.transformNormal(stack, quad.normal());
            int first = vertices.size();
            for (GeoVertex vertex : quad.vertices())
            {
                SkeletonVec3 position = operations.transformPosition(stack, new Vector3f(vertex.position()));
                // Weights depend on both the node id and the transformed position; at most two
                // joints are used, and the third joint and weight slots stay zero.
                HumanoidSkinWeightResolver.SkinWeights skin = weights.weights(nodeId, position);
                vertices.add(new SingleGroupVertexBuilder()
                        .setPosition(new Vec3f(position.x(), position.y(), position.z()))
                        .setNormal(new Vec3f(normal.x(), normal.y(), normal.z()))
                        .setTextureCoordinate(new Vec2f(vertex.texU(), vertex.texV()))
                        .setEffectiveJointIDs(new Vec3f(skin.firstJoint(), skin.secondJoint(), 0f))
                        .setEffectiveJointWeights(new Vec3f(skin.firstWeight(), skin.secondWeight(), 0f))
                        .setEffectiveJointNumber(skin.count()));
            }
            triangulateQuad(indices, first);
        }
        stack.popPose();
    }

    private static boolean isRenderableQuad(GeoQuad quad)
    {
        // Only quads with a normal and exactly four non-null, positioned vertices pass, which
        // guarantees that the indices first to first+3 used by triangulateQuad exist.
        if (quad == null || quad.normal() == null) return false;
        GeoVertex[] vertices = quad.vertices();
        if (vertices == null || vertices.length != 4) return false;
        for (GeoVertex vertex : vertices)
        {
            if (vertex == null || vertex.position() == null) return false;
        }
        return true;
    }

    private static void triangulateQuad(Map<MeshPartDefinition, IntList> indices, int first)
    {
        // Splits quad 0-1-2-3 into triangles 0,1,3 and 3,1,2; with first = 8 that gives 8,9,11 and
        // 11,9,10. add3 writes each index three times, so one quad adds 18 entries.
        IntList list = indices.computeIfAbsent(PART, ignored -> new IntArrayList());
        add3(list, first);
        add3(list, first + 1);
        add3(list, first + 3);
        add3(list, first + 3);
        add3(list, first + 1);
        add3(list, first + 2);
    }

    private static void add3(IntList list, int value)
    {
        list.add(value);
        list.add(value);
        list.add(value);
    }

    /**
     * On success the reason is "ok" and the mesh is non-null; on failure the descriptor and mesh
     * are null and the reason holds the text.
     */
    public record Result(boolean supported, HumanoidSkeletonDescriptor descriptor, SkinnedMesh mesh, String reason)
    {
        static Result supported(HumanoidSkeletonDescriptor descriptor, SkinnedMesh mesh)
        {
            return new Result(true, descriptor, mesh, "ok");
        }

        static Result unsupported(String reason)
        {
            return new Result(false, null, null, reason);
        }
    }

    /**
     * Reports no render properties and a supplier that yields null, so the part supplies no
     * animation matrix of its own.
     */
    private record RuntimeGeoPart(String partName) implements MeshPartDefinition
    {
        @Override
        public Mesh.RenderProperties renderProperties()
        {
            return null;
        }

        @Override
        public Supplier<OpenMatrix4f> getModelPartAnimationProvider()
        {
            return () -> null;
        }
    }
}
