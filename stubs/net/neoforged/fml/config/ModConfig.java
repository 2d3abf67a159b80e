/* Stand-in for FML's ModConfig: one registered config file; load stands for FML's loading of it (ModConfigEvent.Loading), reload for its file watcher (ModConfigEvent.Reloading). */
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }
    public IConfigSpec getSpec() { return spec; }

    /** Loads or creates the file under the config folder. */
    public void load() {
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
        container.getEventBus().post(new ModConfigEvent.Loading(this));
    }

    public void reload() {
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
        container.getEventBus().post(new ModConfigEvent.Reloading(this));
    }
}
