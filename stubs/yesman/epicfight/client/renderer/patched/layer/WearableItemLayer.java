/* Stand-in for Epic Fight's armour layer (worn armour drawn on the given mesh); like the other built-in layers it draws nothing here. */
package yesman.epicfight.client.renderer.patched.layer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class WearableItemLayer<E extends LivingEntity, T extends LivingEntityPatch<E>, M extends EntityModel<E>, AM extends SkinnedMesh> extends PatchedLayer<E, T, M> {
    public WearableItemLayer(AssetAccessor<AM> mesh, boolean firstPerson, ModelManager modelManager) {
    }
}
