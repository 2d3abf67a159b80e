/* Stand-in for GeckoLib's GeoCube: its faces, and the pivot (sixteenths of a block) and rotation (radians) it turns about. */
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation) {}
