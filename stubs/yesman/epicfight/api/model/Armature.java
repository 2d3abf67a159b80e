/* Stand-in for Epic Fight's Armature: a joint tree built from a parent table, with its joint count. */
package yesman.epicfight.api.model;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class Armature {
    public final Joint rootJoint;
    private final Joint[] joints;
    private final Map<String, Joint> byName = new HashMap<>();

    /** Joint i is named names[i] and hangs under joint parents[i]; parents[0] is -1 for the root. */
    public Armature(String[] names, int[] parents) {
        joints = new Joint[names.length];
        for (int i = 0; i < names.length; i++) {
            joints[i] = new Joint(names[i], i, new OpenMatrix4f());
            byName.put(names[i], joints[i]);
            if (parents[i] >= 0) joints[parents[i]].addSubJoint(joints[i]);
        }
        rootJoint = joints[0];
    }

    public int getJointNumber() { return joints.length; }
    public Joint searchJointById(int id) { return id >= 0 && id < joints.length ? joints[id] : null; }
    public Joint searchJointByName(String name) { return byName.get(name); }
}
