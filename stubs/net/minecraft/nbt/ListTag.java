/* Stand-in for Minecraft's ListTag: a list of tags of one type. */
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    @Override public int getId() { return TAG_LIST; }

    public double getDouble(int index) {
        return index >= 0 && index < size() && get(index) instanceof DoubleTag tag ? tag.value() : 0.0D;
    }
}
