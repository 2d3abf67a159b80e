/*
 * Shows a small screen for the execution sound volume multiplier: one slider plus Reset and Done
 * buttons centred in a 220-pixel column. Each applied slider value is rounded and written straight
 * into PostureClientConfig. Reset goes through the same slider path. Closing the screen, whether
 * by Done or m_7379_, saves the config and returns to the parent screen.
 */
package dev.nire9734.epicfightposture.client;

import dev.nire9734.epicfightposture.PostureClientConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class PostureConfigScreen extends Screen {
    private static final int CONTROL_WIDTH = 220;

    private final Screen parent;
    private ExecutionVolumeSlider executionVolumeSlider;

    public PostureConfigScreen(Screen parent) {
        super(Component.m_237115_("config.epicfight_posture_integration.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The control column is centred on f_96543_ / 2. For example, with f_96543_ 427, left is
        // 213 - 110 = 103.
        int left = this.f_96543_ / 2 - CONTROL_WIDTH / 2;
        int sliderY = this.f_96544_ / 2 - 18;
        // The slider reference is kept so the Reset button's handler can move it.
        this.executionVolumeSlider = this.m_142416_(new ExecutionVolumeSlider(
                left,
                sliderY,
                CONTROL_WIDTH,
                20,
                PostureClientConfig.executionSoundVolumeMultiplier()));
        // Reset fills the left half of the row below the slider: width 220 / 2 - 4 = 106. Done
        // starts at left + 114, which leaves an 8-pixel gap between the buttons.
        this.m_142416_(Button.m_253074_(Component.m_237115_("config.epicfight_posture_integration.reset"),
                        button -> this.executionVolumeSlider.setMultiplier(PostureClientConfig.DEFAULT_EXECUTION_SOUND_VOLUME_MULTIPLIER))
                .m_252987_(left, sliderY + 30, CONTROL_WIDTH / 2 - 4, 20)
                .m_253136_());
        this.m_142416_(Button.m_253074_(CommonComponents.f_130655_, button -> this.m_7379_())
                .m_252987_(left + CONTROL_WIDTH / 2 + 4, sliderY + 30, CONTROL_WIDTH / 2 - 4, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        // The title is drawn white at y 24. The description is drawn grey 44 pixels above centre,
        // which is 26 pixels above the slider.
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 24, 0xffffff);
        guiGraphics.m_280653_(
                this.f_96547_,
                Component.m_237115_("config.epicfight_posture_integration.execution_sound_volume.description"),
                this.f_96543_ / 2,
                this.f_96544_ / 2 - 44,
                0xa0a0a0);
        // Widgets are drawn after the text by the superclass call.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // The config is saved before switching screens, so the value persists even when f_96541_
        // is null and no switch happens.
        PostureClientConfig.save();
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    private static final class ExecutionVolumeSlider extends AbstractSliderButton {
        private ExecutionVolumeSlider(int x, int y, int width, int height, double multiplier) {
            // The multiplier is used directly as the slider's 0..1 value, so it is clamped first.
            super(x, y, width, height, Component.m_237119_(), clamp(multiplier));
            // The label is set at construction time because the base class starts with an empty
            // message.
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            // The label shows the value as a whole percent. For example, 0.756 becomes 76.
            int percent = (int) Math.round(this.f_93577_ * 100.0D);
            m_93666_(Component.m_237110_(
                    "config.epicfight_posture_integration.execution_sound_volume",
                    percent));
        }

        @Override
        protected void m_5697_() {
            // The value is snapped to two decimals and written back, so the slider position, the
            // label and the stored multiplier all agree. For example, 0.756 becomes 0.76.
            double rounded = Math.round(this.f_93577_ * 100.0D) / 100.0D;
            this.f_93577_ = rounded;
            PostureClientConfig.setExecutionSoundVolumeMultiplier(rounded);
            m_5695_();
        }

        private void setMultiplier(double multiplier) {
            this.f_93577_ = clamp(multiplier);
            // The reset value is routed through m_5697_, so it gets the same rounding and config
            // write as a drag.
            m_5697_();
        }

        private static double clamp(double value) {
            return Math.max(0.0D, Math.min(1.0D, value));
        }
    }
}
