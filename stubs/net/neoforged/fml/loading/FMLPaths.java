/* Stand-in for FML's FMLPaths: the game's config folder, pointed elsewhere by the system property fml.configDir. */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        return Path.of(System.getProperty("fml.configDir", "config")).toAbsolutePath();
    }
}
