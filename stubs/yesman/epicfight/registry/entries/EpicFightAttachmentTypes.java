/* Stand-in for Epic Fight's attachment types: the entity patch attachment. */
package yesman.epicfight.registry.entries;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;
import yesman.epicfight.world.capabilities.provider.AttachmentEntityPatchProvider;

public final class EpicFightAttachmentTypes {
    private static final AttachmentType<AttachmentEntityPatchProvider> PATCH = new AttachmentType<>(AttachmentEntityPatchProvider::new);
    public static final Supplier<AttachmentType<AttachmentEntityPatchProvider>> ENTITY_PATCH = () -> PATCH;

    private EpicFightAttachmentTypes() {}
}
