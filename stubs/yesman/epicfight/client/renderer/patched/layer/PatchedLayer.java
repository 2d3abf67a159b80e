/* Stand-in for Epic Fight's patched layer: draws a vanilla layer's content on the armature. The stand-in game has no items, so the built-in layers draw nothing. */
package yesman.epicfight.client.renderer.patched.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public abstract class PatchedLayer<E extends LivingEntity, T extends LivingEntityPatch<E>, M extends EntityModel<E>> {
    public void render(E entity, T entitypatch, PoseStack poseStack, MultiBufferSource buffer, int packedLight, Armature armature, float partialTicks) {
    }
}
