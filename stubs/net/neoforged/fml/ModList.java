/* Stand-in for FML's ModList: the loaded mods, filled by the stand-in launcher. */
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<ModContainer> containers = new ArrayList<>();

    public static ModList get() { return INSTANCE; }

    /**
     * A container whose mod id is already present replaces the earlier one; FML's ModList has no
     * add and is filled once by the loader.
     */
    public synchronized void add(ModContainer container) {
        containers.removeIf(existing -> existing.getModId().equals(container.getModId()));
        containers.add(container);
    }

    public synchronized List<IModInfo> getMods() {
        return containers.stream().map(ModContainer::getModInfo).toList();
    }

    public synchronized Optional<ModContainer> getModContainerById(String modId) {
        return containers.stream().filter(container -> container.getModId().equals(modId)).findFirst();
    }

    public synchronized boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }
}
