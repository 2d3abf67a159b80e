/*
 * Config screen with a button that cycles the mob health bar visibility mode, a slider for the
 * execution sound volume multiplier, and reset and done buttons. Every control writes to
 * NeoForgePostureClientConfig as soon as it changes, while the file is saved only when the screen
 * closes, which then returns to the parent screen. Controls are centred, and render draws a grey
 * description above each of them.
 */
package dev.nire9734.epicfightposture.neoforge.client;

import dev.nire9734.epicfightposture.client.PostureHudPolicy;
import dev.nire9734.epicfightposture.neoforge.NeoForgePostureClientConfig;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class NeoForgePostureConfigScreen extends Screen {

    private static final int CONTROL_WIDTH = 220;

    private final Screen parent;
    private Button mobHudVisibilityButton;
    private ExecutionVolumeSlider executionVolumeSlider;

    public NeoForgePostureConfigScreen(Screen parent) {
        super(Component.translatable("config.epicfight_posture_integration.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Centres the 220-wide controls; the reset and done buttons share that width as 106 + 8
        // gap + 106, which puts done at left + 114.
        int left = width / 2 - CONTROL_WIDTH / 2;
        int mobHudY = height / 2 - 48;
        int executionVolumeY = height / 2 + 18;

        mobHudVisibilityButton = addRenderableWidget(Button.builder(hudVisibilityMessage(), button -> {
            // Moves to the next enum constant and wraps after the last; with three constants, for
            // example, ordinal 2 goes to (2 + 1) % 3 = 0.
            PostureHudPolicy.Visibility[] values = PostureHudPolicy.Visibility.values();
            PostureHudPolicy.Visibility current = NeoForgePostureClientConfig.mobHealthBarVisibility();
            NeoForgePostureClientConfig.setMobHealthBarVisibility(
                    values[(current.ordinal() + 1) % values.length]);
            // The label is rebuilt from the stored mode, so it shows what the config now holds.
            button.setMessage(hudVisibilityMessage());
        }).bounds(left, mobHudY, CONTROL_WIDTH, 20).build());

        executionVolumeSlider = addRenderableWidget(new ExecutionVolumeSlider(
                left, executionVolumeY, CONTROL_WIDTH, 20,
                NeoForgePostureClientConfig.executionSoundVolumeMultiplier()));

        addRenderableWidget(Button.builder(
                        Component.translatable("config.epicfight_posture_integration.reset"), button -> {
                    // setMultiplier goes through applyValue, so the 0.7 reset is written to the
                    // config and the slider label shows 70.
                    executionVolumeSlider.setMultiplier(
                            NeoForgePostureClientConfig.DEFAULT_EXECUTION_SOUND_VOLUME_MULTIPLIER);
                    NeoForgePostureClientConfig.setMobHealthBarVisibility(
                            PostureHudPolicy.Visibility.DAMAGED_ONLY);
                    // The button label is refreshed by hand, because changing the config does not
                    // update the widget.
                    mobHudVisibilityButton.setMessage(hudVisibilityMessage());
                })
                .bounds(left, executionVolumeY + 30, 106, 20)
                .build());

        addRenderableWidget(Button.builder(
                        CommonComponents.GUI_DONE, button -> onClose())
                .bounds(left + 114, executionVolumeY + 30, 106, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The base render draws the background itself, then the widgets; the texts go on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 24, 0xFFFFFF);
        // Each description sits 17 pixels above its control: height/2 - 65 over the button at
        // height/2 - 48, and height/2 + 1 over the slider at height/2 + 18.
        graphics.drawCenteredString(font, Component.translatable(
                        "config.epicfight_posture_integration.mob_health_bar_visibility.description"),
                width / 2, height / 2 - 65, 0xA0A0A0);
        graphics.drawCenteredString(font, Component.translatable(
                        "config.epicfight_posture_integration.execution_sound_volume.description"),
                width / 2, height / 2 + 1, 0xA0A0A0);
    }

    @Override
    public void onClose() {
        // The config is saved before leaving, even when minecraft is null and the screen cannot
        // switch.
        NeoForgePostureClientConfig.save();
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    private static Component hudVisibilityMessage() {
        PostureHudPolicy.Visibility mode = NeoForgePostureClientConfig.mobHealthBarVisibility();
        return Component.translatable("config.epicfight_posture_integration.mob_health_bar_visibility",
                Component.translatable("config.epicfight_posture_integration.mob_health_bar_visibility."
                        + mode.name().toLowerCase(Locale.ROOT)));
    }

    /**
     * Slider whose 0..1 value is the multiplier itself, with the label showing it as a whole
     * percent.
     */
    private static final class ExecutionVolumeSlider extends AbstractSliderButton {
        private ExecutionVolumeSlider(int x, int y, int width, int height, double multiplier) {
            // The initial value is clamped before the superclass stores it, and updateMessage
            // replaces the empty starting label.
            super(x, y, width, height, Component.empty(), clamp(multiplier));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            int percent = (int) Math.round(value * 100.0D);
            setMessage(Component.translatable(
                    "config.epicfight_posture_integration.execution_sound_volume", percent));
        }

        @Override
        protected void applyValue() {
            // Snaps the value to two decimals before storing it; a drag to 0.4567, for example, is
            // stored as 0.46 and shown as 46.
            double rounded = Math.round(value * 100.0D) / 100.0D;
            value = rounded;
            NeoForgePostureClientConfig.setExecutionSoundVolumeMultiplier(rounded);
            updateMessage();
        }

        private void setMultiplier(double multiplier) {
            // Clamps first, so 1.3 becomes 1.0, then applies the value as if dragged, keeping the
            // config and the label in step.
            value = clamp(multiplier);
            applyValue();
        }

        private static double clamp(double value) {
            return Math.max(0.0D, Math.min(1.0D, value));
        }
    }
}
