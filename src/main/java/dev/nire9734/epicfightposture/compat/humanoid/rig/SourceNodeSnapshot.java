/*
 * Immutable record of one node in an imported source rig: id, name, optional parent id, bind model
 * transform, optional geometry bounds and a render flag. The canonical constructor enforces
 * non-null components, a non-blank id and no self-parenting. The second constructor accepts nulls
 * and turns them into an empty name or empty Optionals.
 */
package dev.nire9734.epicfightposture.compat.humanoid.rig;

import dev.nire9734.epicfightposture.compat.humanoid.skeleton.BodyBounds;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.RigidTransform;

import java.util.Objects;
import java.util.Optional;

public record SourceNodeSnapshot(
        String id,
        String name,
        Optional<String> parentId,
        RigidTransform bindModelTransform,
        Optional<BodyBounds> geometryBounds,
        boolean renderable
) {
    public SourceNodeSnapshot {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(parentId, "parentId");
        Objects.requireNonNull(bindModelTransform, "bindModelTransform");
        Objects.requireNonNull(geometryBounds, "geometryBounds");
        if (id.isBlank()) throw new IllegalArgumentException("Source node id must not be blank");
        if (parentId.filter(id::equals).isPresent()) throw new IllegalArgumentException("Source node cannot parent itself: " + id);
    }

    public SourceNodeSnapshot(String id, String name, String parentId, RigidTransform transform, BodyBounds bounds, boolean renderable) {
        // The transform is passed on unchanged, so a null transform still fails in the canonical
        // constructor.
        this(id, name == null ? "" : name, java.util.Optional.ofNullable(parentId), transform, java.util.Optional.ofNullable(bounds), renderable);
    }

    public String semanticName() { return name; }
}
