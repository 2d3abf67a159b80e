/* Stand-in for GeckoLib's GeoCube: its faces, the pivot (sixteenths of a block) and rotation (radians) it turns about, and its size (sixteenths). */
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size) {}
