/*
 * Reads a mob's current max health, armor and armor toughness into PostureInputs. It passes a
 * fixed 1f and true for the last two inputs, and the class cannot be instantiated.
 */
package dev.nire9734.epicfightposture;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

final class NeoForgeEntityAttributeAdapter {

    static PostureInputs liveInputs(LivingEntity mob) {
        return PostureInputs.of(
                mob.getMaxHealth(),
                (float) mob.getAttributeValue(Attributes.ARMOR),
                (float) mob.getAttributeValue(Attributes.ARMOR_TOUGHNESS),
                PostureTuning.MINIMUM_POSTURE,
                true
        );
    }

    private NeoForgeEntityAttributeAdapter() {
    }
}
