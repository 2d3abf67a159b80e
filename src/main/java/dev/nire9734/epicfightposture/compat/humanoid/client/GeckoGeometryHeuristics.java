/*
 * Decides whether a cube is a layout reference rather than drawable geometry. Both tests must
 * pass: the owning bone's normalised name contains an equipment- or helper-like word, and no quad
 * of the cube spans any texture area.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import java.util.Locale;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

final class GeckoGeometryHeuristics {

    /**
     * Minimum texture-space span treated as meaningful.
     */
    private static final float UV_EPSILON = 1.0E-6F;

    /**
     * Any null input, a plain name, or real texture coverage makes this false.
     */
    static boolean isLayoutReferenceCube(GeoBone bone, GeoCube cube) {
        return bone != null
                && cube != null
                && referenceLikeName(bone.getName())
                && !hasMeaningfulTextureCoordinates(cube);
    }

    static boolean hasMeaningfulTextureCoordinates(GeoCube cube) {
        // A cube with no quads has no coverage, so under a reference-like bone name it counts as a
        // reference.
        if (cube == null || cube.quads() == null || cube.quads().length == 0) {
            return false;
        }

        for (GeoQuad quad : cube.quads()) {
            // Null or empty quads are skipped, so only the remaining quads can prove coverage.
            if (quad == null
                    || quad.vertices() == null
                    || quad.vertices().length == 0) {
                continue;
            }

            // The bounds reset for each quad, so each quad's span is judged on its own.
            float minU = Float.POSITIVE_INFINITY;
            float minV = Float.POSITIVE_INFINITY;
            float maxU = Float.NEGATIVE_INFINITY;
            float maxV = Float.NEGATIVE_INFINITY;
            boolean any = false;

            for (GeoVertex vertex : quad.vertices()) {
                // Non-finite coordinates are ignored. A quad whose coordinates are all non-finite
                // leaves `any` false and counts as having no span.
                if (vertex == null
                        || !Float.isFinite(vertex.texU())
                        || !Float.isFinite(vertex.texV())) {
                    continue;
                }
                any = true;
                minU = Math.min(minU, vertex.texU());
                minV = Math.min(minV, vertex.texV());
                maxU = Math.max(maxU, vertex.texU());
                maxV = Math.max(maxV, vertex.texV());
            }

            // A quad whose vertices all sit at (0.5, 0.5) has a span of 0 in both U and V, so it
            // falls through to the next quad.
            if (any && (maxU - minU > UV_EPSILON || maxV - minV > UV_EPSILON)) {
                // At least one quad spans a non-zero texture range, so treat the cube as
                // ordinary visible geometry rather than an equipment-slot reference.
                return true;
            }
        }

        return false;
    }

    private static boolean referenceLikeName(String rawName) {
        if (rawName == null || rawName.isBlank()) {
            return false;
        }
        // The name is lowercased and stripped of every non-alphanumeric character before substring
        // matching. For example, "Armor_Slot.L" becomes "armorslotl", which matches "armor".
        String name = rawName
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]", "");
        return name.contains("armor")
                || name.contains("armour")
                || name.contains("equipment")
                || name.contains("equip")
                || name.contains("reference")
                || name.contains("helper")
                || name.contains("slot")
                || name.contains("fitting");
    }

    private GeckoGeometryHeuristics() {
    }
}
