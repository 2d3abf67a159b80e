/*
 * Defines the fixed seventeen-joint humanoid hierarchy. ORDER lists every joint, REQUIRED holds
 * the same joints as a set for membership checks, and a static parent table links each joint
 * except ROOT to its parent. parentOf and depth answer their queries by walking that table, which
 * is built once when the class loads and cannot change afterwards.
 */
package dev.nire9734.epicfightposture.compat.humanoid.skeleton;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HumanoidTopology {
    private static final Map<HumanoidJoint, HumanoidJoint> PARENTS;
    /**
     * Each joint comes after its parent, so processing in this order always handles a parent
     * before its children, for example CHEST before SHOULDER_LEFT before ELBOW_LEFT.
     */
    public static final List<HumanoidJoint> ORDER = List.of(
            HumanoidJoint.ROOT,
            HumanoidJoint.SPINE,
            HumanoidJoint.CHEST,
            HumanoidJoint.NECK,
            HumanoidJoint.HEAD,
            HumanoidJoint.SHOULDER_LEFT,
            HumanoidJoint.ELBOW_LEFT,
            HumanoidJoint.WRIST_LEFT,
            HumanoidJoint.SHOULDER_RIGHT,
            HumanoidJoint.ELBOW_RIGHT,
            HumanoidJoint.WRIST_RIGHT,
            HumanoidJoint.HIP_LEFT,
            HumanoidJoint.KNEE_LEFT,
            HumanoidJoint.ANKLE_LEFT,
            HumanoidJoint.HIP_RIGHT,
            HumanoidJoint.KNEE_RIGHT,
            HumanoidJoint.ANKLE_RIGHT
    );
    public static final Set<HumanoidJoint> REQUIRED = Set.copyOf(ORDER);

    static {
        // ROOT gets no entry, so parentOf returns null for it and the walk in depth stops there.
        EnumMap<HumanoidJoint, HumanoidJoint> parents = new EnumMap<>(HumanoidJoint.class);
        parents.put(HumanoidJoint.SPINE, HumanoidJoint.ROOT);
        parents.put(HumanoidJoint.CHEST, HumanoidJoint.SPINE);
        parents.put(HumanoidJoint.NECK, HumanoidJoint.CHEST);
        parents.put(HumanoidJoint.HEAD, HumanoidJoint.NECK);
        parents.put(HumanoidJoint.SHOULDER_LEFT, HumanoidJoint.CHEST);
        parents.put(HumanoidJoint.ELBOW_LEFT, HumanoidJoint.SHOULDER_LEFT);
        parents.put(HumanoidJoint.WRIST_LEFT, HumanoidJoint.ELBOW_LEFT);
        parents.put(HumanoidJoint.SHOULDER_RIGHT, HumanoidJoint.CHEST);
        parents.put(HumanoidJoint.ELBOW_RIGHT, HumanoidJoint.SHOULDER_RIGHT);
        parents.put(HumanoidJoint.WRIST_RIGHT, HumanoidJoint.ELBOW_RIGHT);
        parents.put(HumanoidJoint.HIP_LEFT, HumanoidJoint.ROOT);
        parents.put(HumanoidJoint.KNEE_LEFT, HumanoidJoint.HIP_LEFT);
        parents.put(HumanoidJoint.ANKLE_LEFT, HumanoidJoint.KNEE_LEFT);
        parents.put(HumanoidJoint.HIP_RIGHT, HumanoidJoint.ROOT);
        parents.put(HumanoidJoint.KNEE_RIGHT, HumanoidJoint.HIP_RIGHT);
        parents.put(HumanoidJoint.ANKLE_RIGHT, HumanoidJoint.KNEE_RIGHT);
        PARENTS = Map.copyOf(parents);
    }

    public static HumanoidJoint parentOf(HumanoidJoint joint) {
        return PARENTS.get(joint);
    }

    /**
     * Counts parent hops up to ROOT. ROOT is 0, HEAD is 4 via NECK, CHEST and SPINE, and
     * WRIST_LEFT is 5 via ELBOW_LEFT, SHOULDER_LEFT, CHEST and SPINE. The loop ends because the
     * table has no cycles.
     */
    public static int depth(HumanoidJoint joint) {
        int depth = 0;
        HumanoidJoint cursor = joint;
        while ((cursor = parentOf(cursor)) != null) {
            depth++;
        }
        return depth;
    }

    private HumanoidTopology() {
    }
}
