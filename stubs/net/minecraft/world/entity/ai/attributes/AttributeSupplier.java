/* Stand-in for Minecraft's AttributeSupplier: the default base values of one entity type. */
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> values;

    public AttributeSupplier(Map<Holder<Attribute>, Double> values) {
        this.values = Map.copyOf(values);
    }

    public boolean hasAttribute(Holder<Attribute> attribute) { return values.containsKey(attribute); }
    public double getBaseValue(Holder<Attribute> attribute) {
        Double value = values.get(attribute);
        if (value == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value().getDescriptionId());
        return value;
    }
}
