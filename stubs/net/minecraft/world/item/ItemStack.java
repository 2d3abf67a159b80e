/* Stand-in for Minecraft's ItemStack: an item held in a hand, carrying the Epic Fight capability that describes it. */
package net.minecraft.world.item;

import yesman.epicfight.world.capabilities.item.CapabilityItem;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);
    private final CapabilityItem capability;

    public ItemStack(CapabilityItem capability) {
        this.capability = capability;
    }

    public boolean isEmpty() { return this == EMPTY; }
    public CapabilityItem getCapability() { return capability; }
}
