/*
 * Test helper: made-up renderers of other mods' mobs as a resource reload makes them, with part
 * trees in Minecraft's model units: a humanoid of parts (head, body, two arms, two legs), a spider
 * and a slime-like blob that is no humanoid; a renderer with a glow layer, and the vertices a
 * renderer drew into a render type.
 */
package dev.nire9734.epicfightposture;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SpiderModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * All helpers work in the othermod namespace, standing in for another mod's assets and entity
 * types.
 */
public final class Models {
    /**
     * Every renderer from living returns TEXTURE; BODY is a cutout render type of it and GLOW a
     * translucent one, so a test can read each type's vertices apart through vertices.
     */
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("othermod", "textures/entity/mob.png");
    public static final RenderType BODY = RenderType.entityCutoutNoCull(TEXTURE);
    public static final RenderType GLOW = RenderType.entityTranslucent(ResourceLocation.fromNamespaceAndPath("othermod", "textures/entity/glow.png"));

    public static EntityType<Mob> type(String path) {
        // The new type goes into the live entity registry under the othermod namespace.
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("othermod", path), new EntityType<>(0.6F));
    }

    public static ModelPart part(float px, float py, float pz, Map<String, ModelPart> children, float... box) {
        // No box values give a part with no cubes, as for hat; otherwise the first six values are
        // read as x, y, z, width, height, depth, and any after them are ignored.
        ModelPart part = new ModelPart(box.length == 0 ? List.of() : List.of(new ModelPart.Cube(box[0], box[1], box[2], box[3], box[4], box[5])), children);
        // setInitialPose keeps the offset as the pose to return to, and resetPose applies it now,
        // so the part sits at its pivot before any frame is drawn.
        part.setInitialPose(PartPose.offset(px, py, pz));
        part.resetPose();
        return part;
    }

    /** Minecraft's biped proportions. */
    public static Map<String, ModelPart> biped() {
        // LinkedHashMap keeps the insertion order, so iterating the parts always gives head, hat,
        // body, arms, then legs.
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(0, 0, 0, Map.of(), -4, -8, -4, 8, 8, 8));
        // HumanoidModel's constructor looks up each of these seven names, so hat stays in the map
        // even with no box.
        parts.put("hat", part(0, 0, 0, Map.of()));
        parts.put("body", part(0, 0, 0, Map.of(), -4, 0, -2, 8, 12, 4));
        // Box x runs from pivot plus -3 to pivot plus 1, so the right arm spans -8 to -4 and the
        // left arm, from 5 - 1 to 5 + 3, spans 4 to 8, on each side of the body's -4 to 4.
        parts.put("right_arm", part(-5, 2, 0, Map.of(), -3, -2, -2, 4, 12, 4));
        parts.put("left_arm", part(5, 2, 0, Map.of(), -1, -2, -2, 4, 12, 4));
        parts.put("right_leg", part(-1.9F, 12, 0, Map.of(), -2, 0, -2, 4, 12, 4));
        parts.put("left_leg", part(1.9F, 12, 0, Map.of(), -2, 0, -2, 4, 12, 4));
        return parts;
    }

    public static HierarchicalModel<LivingEntity> hierarchical(ModelPart root) {
        return new HierarchicalModel<>() {
            @Override public ModelPart root() { return root; }
            // setupAnim does nothing, so every part keeps its initial pose on every frame.
            @Override public void setupAnim(LivingEntity entity, float swing, float amount, float age, float yaw, float pitch) { }
        };
    }

    public static <M extends EntityModel<LivingEntity>> EntityRendererProvider<LivingEntity> renderer(M model) {
        // Each call of the provider builds a new renderer, but all of them share the one model
        // instance passed here.
        return context -> living(context, model);
    }

    private static <M extends EntityModel<LivingEntity>> LivingEntityRenderer<LivingEntity, M> living(EntityRendererProvider.Context context, M model) {
        return new LivingEntityRenderer<LivingEntity, M>(context, model) {
            @Override public ResourceLocation getTextureLocation(LivingEntity entity) { return TEXTURE; }
        };
    }

    /** A renderer of the model with a glow layer that redraws the whole model into GLOW. */
    public static <M extends EntityModel<LivingEntity>> LivingEntityRenderer<LivingEntity, M> glowing(EntityRendererProvider.Context context, M model) {
        LivingEntityRenderer<LivingEntity, M> renderer = living(context, model);
        renderer.addLayer(new RenderLayer<>(model) {
            @Override public void render(PoseStack stack, MultiBufferSource buffer, int light, LivingEntity entity, float swing, float amount, float partial, float age, float yaw, float pitch) {
                // The layer reuses the body pass's pose stack and light, so its vertices repeat
                // the body's, only in GLOW's buffer.
                getParentModel().renderToBuffer(stack, buffer.getBuffer(GLOW), light, 0, -1);
            }
        });
        return renderer;
    }

    public static List<BufferBuilder.Vertex> vertices(MultiBufferSource.BufferSource buffers, RenderType type) {
        // The cast holds only when the source hands out BufferBuilder instances; otherwise it
        // throws ClassCastException.
        return ((BufferBuilder) buffers.getBuffer(type)).vertices();
    }

    public static HumanoidModel<LivingEntity> humanoid() {
        // The root part has no cubes of its own; the biped parts hang under it by name.
        return new HumanoidModel<>(new ModelPart(List.of(), biped()));
    }

    public static SpiderModel<LivingEntity> spider() {
        // The only part is body0, with a 6-unit cube centred on its pivot at y 15.
        return new SpiderModel<>(new ModelPart(List.of(), Map.of("body0", part(0, 15, 0, Map.of(), -3, -3, -3, 6, 6, 6))));
    }

    public static HierarchicalModel<LivingEntity> blob() {
        // An 8-unit cube centred on a pivot at y 16, with none of the humanoid part names.
        return hierarchical(new ModelPart(List.of(), Map.of("cube", part(0, 16, 0, Map.of(), -4, -4, -4, 8, 8, 8))));
    }

    private Models() {}
}
