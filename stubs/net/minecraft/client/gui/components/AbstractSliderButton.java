/* Stand-in for Minecraft's AbstractSliderButton: a click sets the value from the position along the slider. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /**
     * Only clicks set the value here; Minecraft's slider also follows mouse drags.
     */
    @Override
    public void onClick(double mouseX, double mouseY) {
        double next = Math.max(0.0D, Math.min(1.0D, (mouseX - (x + 4)) / (double) (width - 8)));
        if (next != value) {
            value = next;
            applyValue();
        }
        updateMessage();
    }
}
