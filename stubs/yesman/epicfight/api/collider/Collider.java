/* Stand-in for Epic Fight's box collider: its centre and size, serialised as two lists of doubles. */
package yesman.epicfight.api.collider;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;

public class Collider {
    private final double[] center;
    private final double[] size;

    public Collider(double centerX, double centerY, double centerZ, double sizeX, double sizeY, double sizeZ) {
        this.center = new double[] {centerX, centerY, centerZ};
        this.size = new double[] {sizeX, sizeY, sizeZ};
    }

    public CompoundTag serialize(CompoundTag tag) {
        tag.put("center", list(center));
        tag.put("size", list(size));
        return tag;
    }

    private static ListTag list(double[] values) {
        ListTag list = new ListTag();
        for (double value : values) list.add(DoubleTag.valueOf(value));
        return list;
    }
}
