/* Stand-in for Lionfish's BasicEntityModel: an entity model drawn from its top-level parts. */
package com.github.L_Ender.lionfishapi.client.model.tools;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

public abstract class BasicEntityModel<T extends Entity> extends EntityModel<T> {
    public abstract Iterable<BasicModelPart> parts();

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
        for (BasicModelPart part : parts()) part.render(poseStack, consumer, light, overlay, color);
    }
}
