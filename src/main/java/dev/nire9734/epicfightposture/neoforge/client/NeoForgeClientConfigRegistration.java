/*
 * Gives the mod container a config screen factory, so the platform can build
 * NeoForgePostureConfigScreen on request with the screen to return to as parent; the mod argument
 * is ignored.
 */
package dev.nire9734.epicfightposture.neoforge.client;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public final class NeoForgeClientConfigRegistration {
    public static void register(ModContainer container) {
        IConfigScreenFactory factory = (mod, parent) -> new NeoForgePostureConfigScreen(parent);
        container.registerExtensionPoint(IConfigScreenFactory.class, factory);
    }

    private NeoForgeClientConfigRegistration() {}
}
