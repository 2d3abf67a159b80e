/* Stand-in for Epic Fight's AnimationClip: transform sheets per joint name and the clip's length. */
package yesman.epicfight.api.animation;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnimationClip {
    private final Map<String, TransformSheet> sheets = new LinkedHashMap<>();
    private float clipTime;

    public void addJointTransform(String joint, TransformSheet sheet) { sheets.put(joint, sheet); }
    public Map<String, TransformSheet> getJointTransforms() { return Map.copyOf(sheets); }
    public void setClipTime(float clipTime) { this.clipTime = clipTime; }
    public float getClipTime() { return clipTime; }
    public void bakeKeyframes() {}
}
