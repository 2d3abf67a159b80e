/*
 * Stand-in for GeckoLib's GeoArmorRenderer: a HumanoidModel with the boxes of Minecraft's inner
 * armour layer that draws a piece of Gecko armour from its GeoModel. Before drawing it is prepared
 * for the wearer, stack, slot and the wearer's base model, and its eight armour bones are found by
 * name in the baked model; they follow the base model's part rotations and offsets, and are shown
 * by slot or by the one base-model part being drawn.
 */
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

@SuppressWarnings("rawtypes")
public class GeoArmorRenderer<T extends Item & GeoItem> extends HumanoidModel implements GeoRenderer<T> {
    private static final String[] BONES = {"armorHead", "armorBody", "armorRightArm", "armorLeftArm", "armorRightLeg",
            "armorLeftLeg", "armorRightBoot", "armorLeftBoot"};
    protected final GeoModel<T> model;
    private final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected T animatable;
    private BakedGeoModel lastModel;

    public GeoArmorRenderer(GeoModel<T> model) {
        super(new ModelPart(List.of(), Map.of("head", armour(-4, -8, -4, 8, 8, 8), "hat", armour(-4, -8, -4, 8, 8, 8),
                "body", armour(-4, 0, -2, 8, 12, 4), "right_arm", armour(-3, -2, -2, 4, 12, 4), "left_arm", armour(-1, -2, -2, 4, 12, 4),
                "right_leg", armour(-2, 0, -2, 4, 12, 4), "left_leg", armour(-2, 0, -2, 4, 12, 4))));
        this.model = model;
    }

    /** A box grown by half a sixteenth on each side, as the inner armour layer's are. */
    private static ModelPart armour(float x, float y, float z, float width, float height, float depth) {
        return new ModelPart(List.of(new ModelPart.Cube(x - 0.5F, y - 0.5F, z - 0.5F, width + 1, height + 1, depth + 1)), Map.of());
    }

    @Override public GeoModel<T> getGeoModel() { return model; }
    @Override public T getAnimatable() { return animatable; }
    @Override public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    @SuppressWarnings("unchecked")
    public void prepForRender(Entity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> baseModel) {
        this.animatable = (T) stack.getItem();
        grabRelevantBones(model.getBakedModel(model.getModelResource(animatable)));
    }

    public GeoBone getHeadBone(GeoModel<T> model) { return bone(0); }
    public GeoBone getBodyBone(GeoModel<T> model) { return bone(1); }
    public GeoBone getRightArmBone(GeoModel<T> model) { return bone(2); }
    public GeoBone getLeftArmBone(GeoModel<T> model) { return bone(3); }
    public GeoBone getRightLegBone(GeoModel<T> model) { return bone(4); }
    public GeoBone getLeftLegBone(GeoModel<T> model) { return bone(5); }
    public GeoBone getRightBootBone(GeoModel<T> model) { return bone(6); }
    public GeoBone getLeftBootBone(GeoModel<T> model) { return bone(7); }

    private GeoBone bone(int index) {
        return lastModel == null ? null : find(lastModel.topLevelBones(), BONES[index]);
    }

    private static GeoBone find(List<GeoBone> bones, String name) {
        for (GeoBone bone : bones) {
            GeoBone found = name.equals(bone.getName()) ? bone : find(bone.getChildBones(), name);
            if (found != null) return found;
        }
        return null;
    }

    protected void grabRelevantBones(BakedGeoModel bakedModel) {
        this.lastModel = bakedModel;
    }

    protected void applyBaseModel(HumanoidModel<?> baseModel) {
        this.young = baseModel.young;
        this.riding = baseModel.riding;
    }

    /**
     * Each armour bone takes its base-model part's rotation, X and Y mirrored into GeckoLib's sense,
     * and its offset, Y mirrored, less the limb's rest offset (arms 5 aside and 2 down, legs 2 aside and 12 down).
     */
    protected void applyBaseTransformations(HumanoidModel<?> baseModel) {
        ModelPart[] parts = {baseModel.head, baseModel.body, baseModel.rightArm, baseModel.leftArm, baseModel.rightLeg,
                baseModel.leftLeg, baseModel.rightLeg, baseModel.leftLeg};
        float[] asideX = {0, 0, 5, -5, 2, -2, 2, -2};
        float[] downY = {0, 0, 2, 2, 12, 12, 12, 12};
        for (int i = 0; i < parts.length; i++) {
            GeoBone bone = bone(i);
            if (bone == null) continue;
            bone.setRotX(-parts[i].xRot);
            bone.setRotY(-parts[i].yRot);
            bone.setRotZ(parts[i].zRot);
            bone.setPosX(parts[i].x + asideX[i]);
            bone.setPosY(downY[i] - parts[i].y);
            bone.setPosZ(parts[i].z);
        }
    }

    /** Shows the bones of the slot: the head, the body and arms, the legs, or the boots. */
    protected void applyBoneVisibilityBySlot(EquipmentSlot slot) {
        for (int i = 0; i < BONES.length; i++) {
            boolean shown = switch (slot) {
                case HEAD -> i == 0;
                case CHEST -> i >= 1 && i <= 3;
                case LEGS -> i == 4 || i == 5;
                case FEET -> i >= 6;
                default -> false;
            };
            GeoBone bone = bone(i);
            if (bone != null) bone.setHidden(!shown);
        }
    }

    /** Shows only the bone or bones that stand for the one base-model part being drawn. */
    public void applyBoneVisibilityByPart(EquipmentSlot slot, ModelPart currentPart, HumanoidModel<?> baseModel) {
        ModelPart[] parts = {baseModel.head, baseModel.body, baseModel.rightArm, baseModel.leftArm, baseModel.rightLeg,
                baseModel.leftLeg, baseModel.rightLeg, baseModel.leftLeg};
        for (int i = 0; i < BONES.length; i++) {
            boolean boot = i >= 6;
            boolean shown = parts[i] == currentPart && (i < 4 || boot == (slot == EquipmentSlot.FEET));
            GeoBone bone = bone(i);
            if (bone != null) bone.setHidden(!shown);
        }
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        for (GeoBone root : model.getBakedModel(model.getModelResource(animatable)).topLevelBones()) renderRecursively(poseStack, root, buffer, packedLight, packedOverlay);
    }
}
