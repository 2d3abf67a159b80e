/* Stand-in for Minecraft's DamageType: its message id and the damage type tags it belongs to. */
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;

public record DamageType(String msgId, Set<TagKey<DamageType>> tags) {
    @SafeVarargs
    public DamageType(String msgId, TagKey<DamageType>... tags) {
        this(msgId, Set.of(tags));
    }
}
