/* Stand-in for Minecraft's Item: a kind of item that stacks are made of. */
package net.minecraft.world.item;

public class Item {
}
