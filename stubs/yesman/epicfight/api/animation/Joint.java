/* Stand-in for Epic Fight's Joint: a named joint with its id, local transform, children and the inverse of its bind transform. */
package yesman.epicfight.api.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class Joint {
    private final String name;
    private final int id;
    private final OpenMatrix4f localTransform;
    private final List<Joint> subJoints = new ArrayList<>();
    private OpenMatrix4f toOrigin = new OpenMatrix4f();

    public Joint(String name, int id, OpenMatrix4f localTransform) {
        this.name = name;
        this.id = id;
        this.localTransform = localTransform;
    }

    public Joint addSubJoints(Joint... joints) {
        Collections.addAll(subJoints, joints);
        return this;
    }

    public String getName() { return name; }
    public int getId() { return id; }
    public OpenMatrix4f getLocalTransform() { return localTransform; }
    public List<Joint> getSubJoints() { return subJoints; }
    public OpenMatrix4f getToOrigin() { return toOrigin; }
    public void setToOrigin(OpenMatrix4f toOrigin) { this.toOrigin = toOrigin; }
}
