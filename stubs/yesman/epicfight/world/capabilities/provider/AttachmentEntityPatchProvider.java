/* Stand-in for Epic Fight's entity attachment: holds the patch the registry creates for the entity. */
package yesman.epicfight.world.capabilities.provider;

import net.minecraft.world.entity.Entity;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;

public class AttachmentEntityPatchProvider {
    private final EntityPatch<?> patch;

    public AttachmentEntityPatchProvider(Entity entity) {
        this.patch = CommonEntityPatchProvider.INSTANCE.create(entity);
    }

    public EntityPatch<?> getCapability() { return patch; }
}
