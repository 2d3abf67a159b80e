/* Stand-in for Minecraft's CompoundTag: named tags. */
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override public int getId() { return TAG_COMPOUND; }

    public Tag put(String key, Tag value) { return tags.put(key, value); }

    /** The list under the key when its elements have the given type; otherwise an empty list. */
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && list.stream().allMatch(tag -> tag.getId() == elementType)) return list;
        return new ListTag();
    }
}
