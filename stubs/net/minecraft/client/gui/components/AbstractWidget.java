/* Stand-in for Minecraft's AbstractWidget: a labelled box that draws its label and is clicked. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private static final Font FONT = new Font();
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public int getX() { return x; }
    public int getWidth() { return width; }

    /**
     * Always draws the centred white label and nothing else, whereas Minecraft's widget also
     * tracks hovering and visibility and draws its own background.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(FONT, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFF);
    }

    public abstract void onClick(double mouseX, double mouseY);
}
