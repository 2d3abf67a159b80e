/* Stand-in for Minecraft's GuiGraphics: keeps each text drawn, with its position and colour. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public record DrawnText(String text, int x, int y, int color) {
    }

    private final List<DrawnText> texts = new ArrayList<>();

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String string = text.getString();
        texts.add(new DrawnText(string, x - font.width(string) / 2, y, color));
    }
}
