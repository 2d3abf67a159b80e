/* Stand-in for Minecraft's ItemStack: an item held or worn, a weapon carrying the Epic Fight capability that describes it. */
package net.minecraft.world.item;

import yesman.epicfight.world.capabilities.item.CapabilityItem;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((CapabilityItem) null);
    private final CapabilityItem capability;
    private final Item item;

    public ItemStack(CapabilityItem capability) {
        this.capability = capability;
        this.item = null;
    }

    public ItemStack(Item item) {
        this.capability = null;
        this.item = item;
    }

    public Item getItem() { return item; }
    /** The enchantment glint; the stand-in's stacks carry no enchantments. */
    public boolean hasFoil() { return false; }

    public boolean isEmpty() { return this == EMPTY; }
    public CapabilityItem getCapability() { return capability; }
}
