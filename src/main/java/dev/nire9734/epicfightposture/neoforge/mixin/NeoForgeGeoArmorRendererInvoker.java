/*
 * A Mixin invoker that exposes four GeoArmorRenderer setup methods to code that casts a renderer
 * to this interface. Through it a caller can grab a baked model's bones, apply slot-based bone
 * visibility, and apply a HumanoidModel's base model and transformations. Pseudo lets it load when
 * GeckoLib is absent.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

import software.bernie.geckolib.cache.object.BakedGeoModel;

@Pseudo
@Mixin(targets = "software.bernie.geckolib.renderer.GeoArmorRenderer", remap = false)
public interface NeoForgeGeoArmorRendererInvoker {

    @Invoker("grabRelevantBones")
    void efpi$grabRelevantBones(BakedGeoModel model);

    @Invoker("applyBoneVisibilityBySlot")
    void efpi$applyBoneVisibilityBySlot(EquipmentSlot slot);

    @Invoker("applyBaseModel")
    void efpi$applyBaseModel(HumanoidModel<?> model);

    @Invoker("applyBaseTransformations")
    void efpi$applyBaseTransformations(HumanoidModel<?> model);
}
