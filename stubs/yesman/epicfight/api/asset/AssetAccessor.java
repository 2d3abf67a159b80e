/* Stand-in for Epic Fight's AssetAccessor (Epic Fight is not served by any registry): a named, lazily created asset. */
package yesman.epicfight.api.asset;

import net.minecraft.resources.ResourceLocation;

public interface AssetAccessor<O> {
    O get();

    ResourceLocation registryName();

    default boolean isEmpty() { return get() == null; }
}
