/*
 * Stand-in for GeckoLib's ItemArmorGeoLayer: at each bone that wears armour it finds the stack,
 * its slot, the armour model and the model part standing for the bone, flips X and Y, fits that
 * part to the bone (placed at its pivot, turned with it, scaled to its first cube) and draws it
 * there; a Gecko armour model draws its own bones for that part. Which bone wears what is the
 * subclass's answer (none by default).
 */
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;

public class ItemArmorGeoLayer<T extends LivingEntity & GeoAnimatable> extends GeoRenderLayer<T> {
    protected final HumanoidModel<LivingEntity> defaultArmorModel = new HumanoidModel<>(new ModelPart(List.of(), Map.of(
            "head", part(), "hat", part(), "body", part(), "right_arm", part(), "left_arm", part(), "right_leg", part(), "left_leg", part())));

    public ItemArmorGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    private static ModelPart part() { return new ModelPart(List.of(new ModelPart.Cube(-4, -4, -4, 8, 8, 8)), Map.of()); }

    protected ItemStack getArmorItemForBone(GeoBone bone, T animatable) {
        return null;
    }

    /** The armour slot the entity wears the stack in; CHEST when it is not worn. */
    protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, T animatable) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && animatable.getItemBySlot(slot) == stack) return slot;
        }
        return EquipmentSlot.CHEST;
    }

    protected HumanoidModel<?> getModelForItem(GeoBone bone, EquipmentSlot slot, ItemStack stack, T animatable) {
        return defaultArmorModel;
    }

    protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack, T animatable, HumanoidModel<?> baseModel) {
        return switch (slot) {
            case HEAD -> baseModel.head;
            case LEGS, FEET -> baseModel.rightLeg;
            default -> baseModel.body;
        };
    }

    /** Places the part at the bone's pivot with the bone's rotation, and scales its first cube to the bone's first cube. */
    protected void prepModelPartForRender(PoseStack poseStack, GeoBone bone, ModelPart sourcePart) {
        GeoCube cube = bone.getCubes().get(0);
        ModelPart.Cube armorCube = sourcePart.cubes.get(0);
        float sx = (float) cube.size().x() / Math.abs(armorCube.maxX - armorCube.minX);
        float sy = (float) cube.size().y() / Math.abs(armorCube.maxY - armorCube.minY);
        float sz = (float) cube.size().z() / Math.abs(armorCube.maxZ - armorCube.minZ);
        // The pivot divided by the scale (p - (p*s - p)/s), X and Y mirrored.
        sourcePart.x = -bone.getPivotX() / sx;
        sourcePart.y = -bone.getPivotY() / sy;
        sourcePart.z = bone.getPivotZ() / sz;
        sourcePart.xRot = -bone.getRotX();
        sourcePart.yRot = -bone.getRotY();
        sourcePart.zRot = bone.getRotZ();
        poseStack.scale(sx, sy, sz);
    }

    @Override
    public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
                              VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        ItemStack armorStack = getArmorItemForBone(bone, animatable);
        if (armorStack == null || armorStack.isEmpty()) return;
        EquipmentSlot slot = getEquipmentSlotForBone(bone, armorStack, animatable);
        HumanoidModel<?> model = getModelForItem(bone, slot, armorStack, animatable);
        ModelPart modelPart = getModelPartForBone(bone, slot, armorStack, animatable, model);
        poseStack.pushPose();
        poseStack.scale(-1, -1, 1);
        prepModelPartForRender(poseStack, bone, modelPart);
        if (model instanceof GeoArmorRenderer<?> geoArmor) {
            drawGeoArmor(geoArmor, poseStack, animatable, armorStack, slot, modelPart, bufferSource, partialTick, packedLight, packedOverlay);
        } else {
            modelPart.render(poseStack, bufferSource.getBuffer(RenderType.armorCutoutNoCull(renderer.getTextureLocation(animatable))),
                    packedLight, packedOverlay);
        }
        poseStack.popPose();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void drawGeoArmor(GeoArmorRenderer geoArmor, PoseStack poseStack, LivingEntity entity, ItemStack stack, EquipmentSlot slot,
                                     ModelPart part, MultiBufferSource bufferSource, float partialTick, int packedLight, int packedOverlay) {
        geoArmor.prepForRender(entity, stack, slot, geoArmor);
        geoArmor.applyBoneVisibilityByPart(slot, part, geoArmor);
        GeoAnimatable item = (GeoAnimatable) geoArmor.getAnimatable();
        RenderType type = geoArmor.getRenderType(item, geoArmor.getTextureLocation(item), bufferSource, partialTick);
        geoArmor.renderToBuffer(poseStack, bufferSource.getBuffer(type), packedLight, packedOverlay, -1);
    }
}
