/* Stand-in for Epic Fight's MathUtils: multiplies a PoseStack by an Epic Fight matrix. */
package yesman.epicfight.api.utils.math;

import com.mojang.blaze3d.vertex.PoseStack;

public final class MathUtils {
    public static void mulStack(PoseStack poseStack, OpenMatrix4f matrix) {
        poseStack.mulPose(OpenMatrix4f.exportToMojangMatrix(matrix));
    }

    private MathUtils() {}
}
