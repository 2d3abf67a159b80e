/* Stand-in for Combat Evolution's execution start event (game bus, cancellable). */
package net.shelmarow.combat_evolution.api.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;

public class OnExecutionStartEvent extends Event implements ICancellableEvent {
    private final EntityPatch<?> target;

    public OnExecutionStartEvent(EntityPatch<?> executor, EntityPatch<?> target) {
        this.target = target;
    }

    public EntityPatch<?> getTarget() { return target; }
}
