/* Stand-in for Minecraft's DefaultAttributes: the vanilla types' default attribute values. */
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        // Each supplier lists only max health and at most armor, whereas Minecraft's also carry
        // others, such as movement speed.
        SUPPLIERS.put(EntityType.PLAYER, new AttributeSupplier(Map.of(Attributes.MAX_HEALTH, 20.0D, Attributes.ARMOR, 0.0D)));
        SUPPLIERS.put(EntityType.ZOMBIE, new AttributeSupplier(Map.of(Attributes.MAX_HEALTH, 20.0D, Attributes.ARMOR, 2.0D)));
        SUPPLIERS.put(EntityType.SPIDER, new AttributeSupplier(Map.of(Attributes.MAX_HEALTH, 16.0D)));
        SUPPLIERS.put(EntityType.BOGGED, new AttributeSupplier(Map.of(Attributes.MAX_HEALTH, 16.0D)));
        SUPPLIERS.put(EntityType.GIANT, new AttributeSupplier(Map.of(Attributes.MAX_HEALTH, 100.0D)));
    }

    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
    public static AttributeSupplier getSupplier(EntityType<?> type) { return SUPPLIERS.get(type); }

    private DefaultAttributes() {}
}
