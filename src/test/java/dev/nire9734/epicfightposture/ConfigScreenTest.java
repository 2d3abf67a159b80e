/* J17: the mods list's config screen draws its texts over one background, cycles the health bar visibility, sets the execution volume, resets both and saves client.toml on Done. */
package dev.nire9734.epicfightposture;

import static org.junit.jupiter.api.Assertions.*;

import dev.nire9734.epicfightposture.client.PostureHudPolicy.Visibility;
import dev.nire9734.epicfightposture.neoforge.NeoForgePostureClientConfig;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.Test;

/**
 * Opens the mod's config screen the way the mods list does and drives its widgets by their
 * position. Index 0 is the health bar visibility button, 1 the volume slider, 2 reset and 3 Done.
 * The values live in NeoForgePostureClientConfig and are written to client.toml on Done. Because
 * both outlast the screen, the second half resets everything to the defaults and saves again,
 * leaving them for later tests.
 */
class ConfigScreenTest {
    private final Screen modList = new Screen(Component.literal("Mods")) {};

    private List<AbstractWidget> open() {
        Minecraft minecraft = Minecraft.getInstance();
        // modList becomes the current screen first, and the factory receives it as the parent,
        // which is what lets Done return to it.
        minecraft.setScreen(modList);
        // orElseThrow fails here if the mod container registers no IConfigScreenFactory extension.
        IConfigScreenFactory factory = Arena.game().container().getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        minecraft.setScreen(factory.createScreen(Arena.game().container(), modList));
        return minecraft.screen.children();
    }

    private static String clientToml() throws Exception {
        return Files.readString(FMLPaths.CONFIGDIR.get().resolve("epicfight_posture_integration/client.toml"));
    }

    @Test
    void buttonsAndSliderChangeTheConfigAndDoneSavesIt() throws Exception {
        List<AbstractWidget> widgets = open();
        GuiGraphics graphics = new GuiGraphics();
        Minecraft.getInstance().screen.render(graphics, 0, 0, 0);
        // GuiGraphics records the name of each draw call in drawn. lastIndexOf("fill") == 0 means
        // the only fill is the very first call, drawn before every text.
        assertEquals(0, graphics.drawn.lastIndexOf("fill"), "one background, under the title and descriptions: " + graphics.drawn);
        AbstractWidget visibility = widgets.get(0), slider = widgets.get(1), done = widgets.get(3);
        // The visibility starts at DAMAGED_ONLY, and the cycle runs DAMAGED_ONLY → HIDDEN → ALWAYS
        // → DAMAGED_ONLY. Four clicks therefore end on HIDDEN.
        for (Visibility expected : List.of(Visibility.HIDDEN, Visibility.ALWAYS, Visibility.DAMAGED_ONLY, Visibility.HIDDEN)) {
            visibility.onClick(0, 0);
            assertEquals(expected, NeoForgePostureClientConfig.mobHealthBarVisibility());
        }
        assertEquals("Mob health bars: Hidden", visibility.getMessage().getString());
        // The click lands 4 pixels inside the left edge plus 0.4576 of the track width less 8. On
        // a 0–1 range that is 0.4576, which is stored as 0.46 and shown as 46%.
        slider.onClick(slider.getX() + 4 + 0.4576 * (slider.getWidth() - 8), 0);
        assertEquals(0.46f, NeoForgePostureClientConfig.executionSoundVolumeMultiplier(), 1e-6, "snapped to two decimals");
        assertEquals("Execution sound volume: 46%", slider.getMessage().getString());
        done.onClick(0, 0);
        // Done returns to the parent that open() passed in.
        assertSame(modList, Minecraft.getInstance().screen);
        assertTrue(clientToml().contains("execution_sound_volume_multiplier = 0.46"), clientToml());
        assertTrue(clientToml().contains("\"HIDDEN\""), clientToml());

        widgets = open();
        // Reset restores the volume to 0.7 and the visibility to DAMAGED_ONLY; the label updates
        // at the same time.
        widgets.get(2).onClick(0, 0);
        assertEquals(0.7f, NeoForgePostureClientConfig.executionSoundVolumeMultiplier(), 1e-6);
        assertEquals(Visibility.DAMAGED_ONLY, NeoForgePostureClientConfig.mobHealthBarVisibility());
        assertEquals("Mob health bars: Damaged only", widgets.get(0).getMessage().getString());
        // The reset values reach client.toml only through Done.
        widgets.get(3).onClick(0, 0);
        assertTrue(clientToml().contains("execution_sound_volume_multiplier = 0.7"), clientToml());
        assertTrue(clientToml().contains("\"DAMAGED_ONLY\""), clientToml());
    }
}
