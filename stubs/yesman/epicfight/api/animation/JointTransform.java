/* Stand-in for Epic Fight's JointTransform: a translation, rotation and scale, with further transforms applied in front of it. */
package yesman.epicfight.api.animation;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import yesman.epicfight.api.utils.math.MatrixOperation;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;

public class JointTransform {
    private record Front(JointTransform transform, MatrixOperation operation) {
    }

    private final Vec3f translation;
    private final Quaternionf rotation;
    private final Vec3f scale;
    private final List<Front> fronts = new ArrayList<>();

    private JointTransform(Vec3f translation, Quaternionf rotation, Vec3f scale) {
        this.translation = translation;
        this.rotation = rotation;
        this.scale = scale;
    }

    public static JointTransform empty() { return new JointTransform(new Vec3f(0, 0, 0), new Quaternionf(), new Vec3f(1, 1, 1)); }
    public static JointTransform translationRotation(Vec3f translation, Quaternionf rotation) { return new JointTransform(translation, rotation, new Vec3f(1, 1, 1)); }
    public static JointTransform scale(Vec3f scale) { return new JointTransform(new Vec3f(0, 0, 0), new Quaternionf(), scale); }

    public Vec3f translation() { return translation; }
    public Quaternionf rotation() { return rotation; }
    public Vec3f scale() { return scale; }

    public JointTransform frontResult(JointTransform transform, MatrixOperation operation) {
        fronts.add(new Front(transform, operation));
        return this;
    }

    public OpenMatrix4f toMatrix() {
        OpenMatrix4f matrix = OpenMatrix4f.importFromMojangMatrix(new Matrix4f().translationRotateScale(
                translation.x, translation.y, translation.z, rotation.x, rotation.y, rotation.z, rotation.w, scale.x, scale.y, scale.z));
        for (Front front : fronts) matrix = front.operation().mul(front.transform().toMatrix(), matrix, null);
        return matrix;
    }
}
