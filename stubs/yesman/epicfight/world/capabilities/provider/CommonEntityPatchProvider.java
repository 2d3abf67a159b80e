/*
 * Stand-in for Epic Fight's patch registry: patch factories per entity type, registered through
 * the entity patch registry event, and datapack factories that take precedence over them.
 */
package yesman.epicfight.world.capabilities.provider;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import yesman.epicfight.api.event.EpicFightEventHooks;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.api.event.types.registry.EntityPatchRegistryEvent;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.GlobalMobPatch;
import yesman.epicfight.gameasset.Armatures;
import yesman.epicfight.world.capabilities.entitypatch.HumanoidMobPatch;
import yesman.epicfight.world.capabilities.entitypatch.mob.SpiderPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * create returns a GlobalMobPatch for any Mob whose type has no factory or whose factory gives
 * null, and null for any other such entity, so until registerEntityPatches runs only datapack
 * factories and that mob patch apply. All three methods lock the shared instance.
 */
public final class CommonEntityPatchProvider {
    public static final CommonEntityPatchProvider INSTANCE = new CommonEntityPatchProvider();
    private final Map<EntityType<?>, Function<Entity, EntityPatch<?>>> capabilities = new HashMap<>();
    private final Map<EntityType<?>, Function<Entity, EntityPatch<?>>> datapackCapabilities = new HashMap<>();

    /** Epic Fight's own patches, then every listener of the registry event, are put over the factories registered before. */
    public synchronized void registerEntityPatches() {
        Map<EntityType<?>, Function<Entity, EntityPatch<?>>> registry = new HashMap<>();
        registry.put(EntityType.PLAYER, entity -> entity instanceof ServerPlayer player ? new ServerPlayerPatch(player)
                : entity instanceof Player player && player.level().isClientSide() ? new LocalPlayerPatch(player) : null);
        registry.put(EntityType.ZOMBIE, entity -> new HumanoidMobPatch<>((Mob) entity));
        registry.put(EntityType.SPIDER, entity -> new SpiderPatch<>((Mob) entity));
        Armatures.registerEntityTypeArmature(EntityType.SPIDER, Armatures.SPIDER);
        EpicFightEventHooks.Registry.ENTITY_PATCH.post(new EntityPatchRegistryEvent(registry));
        capabilities.putAll(registry);
    }

    public synchronized void putDatapack(EntityType<?> type, Function<Entity, EntityPatch<?>> factory) {
        datapackCapabilities.put(type, factory);
    }

    public synchronized EntityPatch<?> create(Entity entity) {
        Function<Entity, EntityPatch<?>> factory = datapackCapabilities.get(entity.getType());
        if (factory == null) factory = capabilities.get(entity.getType());
        EntityPatch<?> patch = factory == null ? null : factory.apply(entity);
        return patch == null && entity instanceof Mob mob ? new GlobalMobPatch(mob) : patch;
    }
}
