/* Stand-in for Epic Fight's PatchedHeadLayer. */
package yesman.epicfight.client.renderer.patched.layer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class PatchedHeadLayer<E extends LivingEntity, T extends LivingEntityPatch<E>, M extends EntityModel<E>> extends PatchedLayer<E, T, M> {
}
