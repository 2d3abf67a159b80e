/* Stand-in for Minecraft's Attributes: the attributes the mod reads. */
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;

public final class Attributes {
    /** Every attribute a living entity carries, the mod's and Epic Fight's alike. */
    public static final List<Holder<Attribute>> ALL = new ArrayList<>();
    public static final Holder<Attribute> MAX_HEALTH = register("generic.max_health", 20.0D);
    public static final Holder<Attribute> ARMOR = register("generic.armor", 0.0D);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("generic.armor_toughness", 0.0D);

    public static Holder<Attribute> register(String name, double defaultValue) {
        Holder<Attribute> holder = Holder.direct(new Attribute(name, defaultValue));
        ALL.add(holder);
        return holder;
    }

    private Attributes() {}
}
