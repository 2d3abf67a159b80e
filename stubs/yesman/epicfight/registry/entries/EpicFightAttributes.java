/* Stand-in for Epic Fight's attributes: stun armor. */
package yesman.epicfight.registry.entries;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class EpicFightAttributes {
    public static final Holder<Attribute> STUN_ARMOR = Attributes.register("epicfight.stun_armor", 0.0D);

    private EpicFightAttributes() {}
}
