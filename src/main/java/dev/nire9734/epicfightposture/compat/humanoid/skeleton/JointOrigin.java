/*
 * Four tags a JointDescriptor carries as its origin; nothing in these types branches on them.
 */
package dev.nire9734.epicfightposture.compat.humanoid.skeleton;

public enum JointOrigin {
    SOURCE,
    INFERRED_FROM_HIERARCHY,
    INFERRED_FROM_GEOMETRY,
    VIRTUAL
}
