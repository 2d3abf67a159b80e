/* Stand-in for Epic Fight's effects that bring their own icon. */
package yesman.epicfight.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class VisibleMobEffect extends MobEffect {
    private final ResourceLocation icon;

    public VisibleMobEffect(ResourceLocation icon) {
        this.icon = icon;
    }

    public ResourceLocation getIcon(MobEffectInstance instance) { return icon; }
}
