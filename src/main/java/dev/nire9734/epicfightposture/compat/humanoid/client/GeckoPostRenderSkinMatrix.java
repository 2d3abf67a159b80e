/*
 * The matrix that stands in for GeckoLib's preparation of a Gecko body's chest bone while Epic
 * Fight draws that body: the chest joint's skinning matrix (its pose matrix times its to-origin
 * matrix) applied on top of the bone's local bind matrix.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import dev.nire9734.epicfightposture.compat.humanoid.retarget.HumanoidSkinWeightResolver;

import org.joml.Matrix4f;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public final class GeckoPostRenderSkinMatrix
{

    /** Null when the armature, the bind matrix, the chest pose matrix or the chest joint is missing. */
    public static Matrix4f compose(Armature armature, Matrix4f localBind)
    {
        if (armature == null || localBind == null) return null;
        OpenMatrix4f[] poseMatrices = armature.getPoseMatrices();
        // The chest joint is looked up by a fixed id in the Epic Fight armature, and both the
        // pose array and the joint lookup are checked before use.
        int chestJointId = HumanoidSkinWeightResolver.CHEST;
        if (poseMatrices == null || chestJointId < 0 || chestJointId >= poseMatrices.length || poseMatrices[chestJointId] == null) return null;
        Joint chest = armature.searchJointById(chestJointId);
        if (chest == null) return null;

        OpenMatrix4f skin = new OpenMatrix4f(poseMatrices[chestJointId]);
        // Multiplying by the joint's to-origin matrix turns the pose into a skin transform
        // relative to the bind pose.
        skin.mulBack(chest.getToOrigin());
        Matrix4f skinMatrix = OpenMatrix4f.exportToMojangMatrix(skin);
        // Epic Fight's chest skin transform applied on top of the bone's local bind matrix.
        return new Matrix4f(skinMatrix).mul(localBind);
    }

    private GeckoPostRenderSkinMatrix() {}
}
