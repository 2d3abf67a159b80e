/*
 * Builds value objects used as cache keys. One kind identifies a source object by reference. The
 * other captures a list of per-bone states, where each state holds visibility flags and position,
 * rotation, scale and pivot floats stored as their raw bits. Because the records compare field by
 * field, two models whose bones match bit for bit produce equal keys.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import java.util.List;
import java.util.Objects;

final class GeckoArmorCacheKey {

    static SourceIdentity sourceIdentity(Object source) {
        return new SourceIdentity(source);
    }

    static ModelState modelState(List<BoneState> bones) {
        return new ModelState(bones);
    }

    static BoneState boneState(
            boolean hidden,
            boolean hidingChildren,
            float posX,
            float posY,
            float posZ,
            float rotX,
            float rotY,
            float rotZ,
            float scaleX,
            float scaleY,
            float scaleZ,
            float pivotX,
            float pivotY,
            float pivotZ
    ) {
        // Storing the bits makes equality exact and bitwise. Every NaN reduces to one canonical
        // pattern, so NaN equals NaN. However 0.0F and -0.0F give different bits, so a rotation of
        // -0.0F yields a different key than 0.0F.
        return new BoneState(
                hidden,
                hidingChildren,
                Float.floatToIntBits(posX),
                Float.floatToIntBits(posY),
                Float.floatToIntBits(posZ),
                Float.floatToIntBits(rotX),
                Float.floatToIntBits(rotY),
                Float.floatToIntBits(rotZ),
                Float.floatToIntBits(scaleX),
                Float.floatToIntBits(scaleY),
                Float.floatToIntBits(scaleZ),
                Float.floatToIntBits(pivotX),
                Float.floatToIntBits(pivotY),
                Float.floatToIntBits(pivotZ)
        );
    }

    record ModelState(List<BoneState> bones) {

        ModelState {
            // A null list becomes empty. Otherwise the list is copied into an immutable one, so
            // later edits to the caller's list cannot change this key's equality or hash.
            // `List.copyOf` throws if any element is null.
            bones = bones == null ? List.of() : List.copyOf(bones);
        }
    }

    record BoneState(
            boolean hidden,
            boolean hidingChildren,
            int posX,
            int posY,
            int posZ,
            int rotX,
            int rotY,
            int rotZ,
            int scaleX,
            int scaleY,
            int scaleZ,
            int pivotX,
            int pivotY,
            int pivotZ
    ) {
    }

    static final class SourceIdentity {

        private final Object source;
        private final int hash;

        private SourceIdentity(Object source) {
            // A null source throws at once. The hash comes from identity rather than the source's
            // own `hashCode`, so two distinct objects that are equal by `equals` still give
            // different keys.
            this.source = Objects.requireNonNull(source, "source");
            this.hash = System.identityHashCode(source);
        }

        @Override
        public boolean equals(Object other) {
            // Equality is by reference on the wrapped object, matching the identity hash that is
            // stored once at construction.
            return this == other
                    || other instanceof SourceIdentity identity
                    && this.source == identity.source;
        }

        @Override
        public int hashCode() {
            return this.hash;
        }
    }

    private GeckoArmorCacheKey() {
    }
}
