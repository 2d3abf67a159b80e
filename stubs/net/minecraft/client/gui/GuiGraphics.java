/* Stand-in for Minecraft's GuiGraphics: text drawn on it is not kept. */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
    }
}
