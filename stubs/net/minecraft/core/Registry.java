/* Stand-in for Minecraft's registries: ids mapped both ways, in registration order. */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    /**
     * A second value for the same id silently replaces the first, whereas Minecraft refuses a
     * duplicate id and any registration once the registry is frozen.
     */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public synchronized ResourceLocation getKey(T value) { return byValue.get(value); }
    public synchronized Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(id == null ? null : byId.get(id)); }
    public synchronized Set<ResourceLocation> keySet() { return Set.copyOf(byId.keySet()); }
}
