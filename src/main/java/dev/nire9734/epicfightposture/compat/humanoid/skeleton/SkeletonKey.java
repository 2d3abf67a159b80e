/*
 * Identifies a skeleton by entity type id and model signature. Both must be non-null and contain a
 * non-whitespace character, and two keys are equal only when both strings match.
 */
package dev.nire9734.epicfightposture.compat.humanoid.skeleton;

import java.util.Objects;

public record SkeletonKey(String entityTypeId, String modelSignature) {
    public SkeletonKey {
        Objects.requireNonNull(entityTypeId, "entityTypeId");
        Objects.requireNonNull(modelSignature, "modelSignature");
        if (entityTypeId.isBlank()) {
            throw new IllegalArgumentException("entityTypeId must not be blank");
        }
        if (modelSignature.isBlank()) {
            throw new IllegalArgumentException("modelSignature must not be blank");
        }
    }
}
