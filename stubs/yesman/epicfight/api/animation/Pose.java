/* Stand-in for Epic Fight's Pose: a joint transform per joint name. */
package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.Map;

public class Pose {
    private final Map<String, JointTransform> joints = new HashMap<>();

    public JointTransform orElseEmpty(String joint) { return joints.computeIfAbsent(joint, ignored -> JointTransform.empty()); }
    public JointTransform get(String joint) { return joints.get(joint); }
    public void putJointData(String joint, JointTransform transform) { joints.put(joint, transform); }
}
