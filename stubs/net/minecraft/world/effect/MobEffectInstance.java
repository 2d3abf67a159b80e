/* Stand-in for Minecraft's MobEffectInstance: an effect on an entity and whether its icon shows. */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private final boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, boolean showIcon) {
        this.effect = effect;
        this.showIcon = showIcon;
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public boolean showIcon() { return showIcon; }
}
