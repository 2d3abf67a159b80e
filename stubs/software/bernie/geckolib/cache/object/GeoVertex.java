/* Stand-in for GeckoLib's GeoVertex: a corner of a quad, its position in blocks and its texture coordinates. */
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position, float texU, float texV) {}
