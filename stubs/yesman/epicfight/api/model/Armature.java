/*
 * Stand-in for Epic Fight's Armature: a joint tree. Baking stores each joint's inverse bind
 * transform and puts every joint in its bind pose; a pose sets each joint's posed model transform.
 * A joint's skinning matrix is its pose matrix times its inverse bind transform.
 */
package yesman.epicfight.api.model;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.JointTransform;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class Armature {
    public final Joint rootJoint;
    private final int jointNumber;
    private final Map<String, Joint> jointMap;
    private final Map<Integer, Joint> byId = new HashMap<>();
    private final OpenMatrix4f[] poseMatrices;

    public Armature(String name, int jointNumber, Joint rootJoint, Map<String, Joint> jointMap) {
        this.jointNumber = jointNumber;
        this.rootJoint = rootJoint;
        this.jointMap = Map.copyOf(jointMap);
        jointMap.values().forEach(joint -> byId.put(joint.getId(), joint));
        poseMatrices = new OpenMatrix4f[jointNumber];
        for (int i = 0; i < jointNumber; i++) poseMatrices[i] = new OpenMatrix4f();
    }

    public int getJointNumber() { return jointNumber; }
    public Joint searchJointById(int id) { return byId.get(id); }
    public Joint searchJointByName(String joint) { return jointMap.get(joint); }
    public OpenMatrix4f[] getPoseMatrices() { return poseMatrices; }

    public void bakeOriginMatrices() { bake(rootJoint, new OpenMatrix4f()); }

    private void bake(Joint joint, OpenMatrix4f parentModel) {
        OpenMatrix4f model = OpenMatrix4f.mul(parentModel, joint.getLocalTransform(), null);
        OpenMatrix4f toOrigin = OpenMatrix4f.invert(model, null);
        joint.setToOrigin(toOrigin == null ? new OpenMatrix4f() : toOrigin);
        if (joint.getId() >= 0 && joint.getId() < jointNumber) poseMatrices[joint.getId()] = model;
        for (Joint child : joint.getSubJoints()) bake(child, model);
    }

    public void setPose(Pose pose) { pose(rootJoint, new OpenMatrix4f(), pose); }

    private void pose(Joint joint, OpenMatrix4f parentModel, Pose pose) {
        JointTransform transform = pose.get(joint.getName());
        OpenMatrix4f model = OpenMatrix4f.mul(parentModel, joint.getLocalTransform(), null);
        if (transform != null) model = OpenMatrix4f.mul(model, transform.toMatrix(), null);
        if (joint.getId() >= 0 && joint.getId() < jointNumber) poseMatrices[joint.getId()] = model;
        for (Joint child : joint.getSubJoints()) pose(child, model, pose);
    }
}
