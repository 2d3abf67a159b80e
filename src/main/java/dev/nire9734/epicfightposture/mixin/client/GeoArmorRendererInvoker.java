/*
 * Exposes four GeoArmorRenderer methods as callable interface methods: bone lookup, slot
 * visibility, base model and base transformations. Callers cast a GeoArmorRenderer instance to
 * this interface to invoke them; @Pseudo lets the mixin load when GeckoLib is absent.
 */
package dev.nire9734.epicfightposture.mixin.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

import software.bernie.geckolib.cache.object.BakedGeoModel;

@Pseudo
@Mixin(targets = "software.bernie.geckolib.renderer.GeoArmorRenderer", remap = false)
public interface GeoArmorRendererInvoker {
    @Invoker("grabRelevantBones")
    void efpi$grabRelevantBones(BakedGeoModel bakedModel);

    @Invoker("applyBoneVisibilityBySlot")
    void efpi$applyBoneVisibilityBySlot(EquipmentSlot currentSlot);

    @Invoker("applyBaseModel")
    void efpi$applyBaseModel(HumanoidModel<?> baseModel);

    @Invoker("applyBaseTransformations")
    void efpi$applyBaseTransformations(HumanoidModel<?> baseModel);
}
