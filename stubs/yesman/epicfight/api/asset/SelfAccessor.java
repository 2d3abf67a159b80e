/* Stand-in for Epic Fight's SelfAccessor: an asset that is its own accessor, under a name. */
package yesman.epicfight.api.asset;

import net.minecraft.resources.ResourceLocation;

public record SelfAccessor<O>(ResourceLocation registryName, O get) implements AssetAccessor<O> {
    public static <O> AssetAccessor<O> create(ResourceLocation registryName, O asset) {
        return new SelfAccessor<>(registryName, asset);
    }
}
