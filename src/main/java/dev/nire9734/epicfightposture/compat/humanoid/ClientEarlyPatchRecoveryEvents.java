/*
 * On the client, listens for each entity capability-attachment event and passes the entity's
 * m_6095_ value to VanillaHumanoidCompat so its provider is recovered first.
 */
package dev.nire9734.epicfightposture.compat.humanoid;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Recovers the client provider at the highest priority, before Epic Fight
 * attaches its capabilities to the entity.
 */
@Mod.EventBusSubscriber(modid = "epicfight_posture_integration", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientEarlyPatchRecoveryEvents {
    /**
     * HIGHEST makes Forge run this listener before lower-priority listeners of the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeEpicFightAttach(AttachCapabilitiesEvent<Entity> event) {
        Entity entity = event.getObject();
        // A null object skips recovery.
        if (entity != null) {
            VanillaHumanoidCompat.recoverClientProviderBeforeEntityAttachment(entity.m_6095_());
        }
    }

    /**
     * Only static listeners live here, so no instances.
     */
    private ClientEarlyPatchRecoveryEvents() {
    }
}
