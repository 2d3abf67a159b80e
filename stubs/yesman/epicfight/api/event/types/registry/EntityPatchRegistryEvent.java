/* Stand-in for Epic Fight's entity patch registry event: the map of patch factories being registered. */
package yesman.epicfight.api.event.types.registry;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;

public class EntityPatchRegistryEvent {
    private final Map<EntityType<?>, Function<Entity, EntityPatch<?>>> typeEntry;

    public EntityPatchRegistryEvent(Map<EntityType<?>, Function<Entity, EntityPatch<?>>> typeEntry) {
        this.typeEntry = typeEntry;
    }

    public Map<EntityType<?>, Function<Entity, EntityPatch<?>>> getTypeEntry() { return typeEntry; }
}
