/*
 * Keeps the client-side ClientPostureStore from holding stale entries. It drops one entity when it
 * leaves a level whose m_5776_() is true, and clears everything when such a level unloads or the
 * player logs out. The Dist.CLIENT flag registers these handlers only on the physical client.
 */
package dev.nire9734.epicfightposture.client;

import dev.nire9734.epicfightposture.PostureServerConfig;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "epicfight_posture_integration", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientPostureEvents {
    private ClientPostureEvents() {
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Leave events from levels where m_5776_() is false are ignored, so those never touch the
        // store.
        if (!event.getLevel().m_5776_()) {
            return;
        }
        Entity entity = event.getEntity();
        // Both m_19879_() and m_20148_() are passed, and ClientPostureStore.remove decides how to
        // use them.
        ClientPostureStore.remove(entity.m_19879_(), entity.m_20148_());
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            ClientPostureStore.clear();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out clears the store even if no unload event follows.
        ClientPostureStore.clear();
        // The remote config snapshot is discarded together with the posture entries, so neither
        // carries over into the next connection.
        PostureServerConfig.clearRemoteSnapshot();
    }
}
