/*
 * Stand-in for Epic Fight's mod class (Epic Fight is not served by any registry): what Epic Fight
 * does around this mod at start-up. It posts its animation registry event on each mod's bus,
 * registers the entity patches, sets up each entity's patch when the entity joins a level and
 * ticks the patch with the entity: its living motion is updated, then its animator ticks, and a
 * server player's patch pre-ticks.
 */
package yesman.epicfight.main;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.registry.entries.EpicFightAttributes;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.capabilities.provider.CommonEntityPatchProvider;

public final class EpicFightMod {
    private static boolean started;

    /** Joins Epic Fight to the game bus once and registers its animations and patches with the given mod buses. */
    public static synchronized void start(IEventBus... modBuses) {
        if (started) return;
        started = true;
        EpicFightAttributes.STUN_ARMOR.value();
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, EpicFightMod::onJoin);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, EntityTickEvent.Post.class, EpicFightMod::onTick);
        for (IEventBus modBus : modBuses) modBus.post(new AnimationManager.AnimationRegistryEvent());
        CommonEntityPatchProvider.INSTANCE.registerEntityPatches();
    }

    private static void onTick(EntityTickEvent.Post event) {
        LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(event.getEntity(), LivingEntityPatch.class);
        if (patch == null || patch.getAnimator() == null) return;
        patch.updateMotion(true);
        patch.getAnimator().tick();
        if (patch instanceof PlayerPatch<?> player && !event.getEntity().level().isClientSide()) player.preTickServer();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        EntityPatch patch = EpicFightCapabilities.getEntityPatch(entity, EntityPatch.class);
        if (patch != null && patch.uninitialized()) {
            patch.onConstructed(entity);
            patch.onJoinWorld(entity, event.getLevel(), true);
        }
    }

    private EpicFightMod() {}
}
