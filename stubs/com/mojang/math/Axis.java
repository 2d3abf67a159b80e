/* Stand-in for Mojang's Axis: rotations about the x, y and z axes. */
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
    Axis XP = radians -> new Quaternionf().rotationX(radians);
    Axis YP = radians -> new Quaternionf().rotationY(radians);
    Axis ZP = radians -> new Quaternionf().rotationZ(radians);
    Axis XN = radians -> new Quaternionf().rotationX(-radians);
    Axis YN = radians -> new Quaternionf().rotationY(-radians);
    Axis ZN = radians -> new Quaternionf().rotationZ(-radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) { return rotation(degrees * ((float) Math.PI / 180F)); }

    static Axis of(Vector3f axis) { return radians -> new Quaternionf().rotationAxis(radians, axis); }
}
