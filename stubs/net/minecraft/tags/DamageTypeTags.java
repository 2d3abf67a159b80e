/* Stand-in for Minecraft's DamageTypeTags: the projectile tag the mod checks. */
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_PROJECTILE = new TagKey<>(ResourceLocation.withDefaultNamespace("is_projectile"));

    private DamageTypeTags() {}
}
