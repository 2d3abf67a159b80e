/* Stand-in for GeckoLib's BakedGeoModel: a model's top-level bones as the model loader baked them. */
package software.bernie.geckolib.cache.object;

import java.util.List;

public record BakedGeoModel(List<GeoBone> topLevelBones) {}
