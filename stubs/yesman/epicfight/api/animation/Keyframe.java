/* Stand-in for Epic Fight's Keyframe. */
package yesman.epicfight.api.animation;

public record Keyframe(float time, JointTransform transform) {
}
