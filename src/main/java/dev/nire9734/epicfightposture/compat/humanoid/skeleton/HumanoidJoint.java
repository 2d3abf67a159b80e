/*
 * Names the seventeen semantic joints that describe a humanoid rig; HumanoidTopology lists all of
 * them and gives their parents.
 */
package dev.nire9734.epicfightposture.compat.humanoid.skeleton;

public enum HumanoidJoint {
    ROOT,
    SPINE,
    CHEST,
    NECK,
    HEAD,
    SHOULDER_LEFT,
    ELBOW_LEFT,
    WRIST_LEFT,
    SHOULDER_RIGHT,
    ELBOW_RIGHT,
    WRIST_RIGHT,
    HIP_LEFT,
    KNEE_LEFT,
    ANKLE_LEFT,
    HIP_RIGHT,
    KNEE_RIGHT,
    ANKLE_RIGHT
}
