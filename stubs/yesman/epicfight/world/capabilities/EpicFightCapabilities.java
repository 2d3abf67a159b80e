/* Stand-in for Epic Fight's capability lookups: an entity's patch from its attachment, an item's capability from the stack. */
package yesman.epicfight.world.capabilities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import yesman.epicfight.registry.entries.EpicFightAttachmentTypes;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

public final class EpicFightCapabilities {
    /** The entity's patch when it is of the given class; otherwise null. */
    public static <T extends EntityPatch<?>> T getEntityPatch(Entity entity, Class<T> type) {
        if (entity == null) return null;
        EntityPatch<?> patch = entity.getData(EpicFightAttachmentTypes.ENTITY_PATCH.get()).getCapability();
        return type.isInstance(patch) ? type.cast(patch) : null;
    }

    public static CapabilityItem getItemStackCapability(ItemStack stack) {
        return stack == null || stack.isEmpty() ? null : stack.getCapability();
    }

    private EpicFightCapabilities() {}
}
