/* Stand-in for Minecraft's giant renderer: a humanoid model scaled six times. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

public class GiantMobRenderer extends LivingEntityRenderer<Mob, HumanoidModel<Mob>> {
    public GiantMobRenderer(EntityRendererProvider.Context context, HumanoidModel<Mob> model) {
        super(context, model);
    }

    /**
     * This stub always scales by six, whereas Minecraft's giant renderer scales by the factor
     * passed to its constructor.
     */
    @Override protected void scale(Mob entity, PoseStack poseStack, float partialTicks) { poseStack.scale(6.0F, 6.0F, 6.0F); }

    @Override public ResourceLocation getTextureLocation(Mob entity) { return ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png"); }
}
