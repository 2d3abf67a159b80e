/* Stand-in for Epic Fight's EntityPatch: Epic Fight's state of one entity, initialised when the entity joins a level. */
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class EntityPatch<T extends Entity> {
    protected T original;
    private boolean initialized;

    protected EntityPatch(T original) {
        this.original = original;
    }

    public T getOriginal() { return original; }

    public void onConstructed(T entity) { this.original = entity; }

    public void onJoinWorld(T entity, Level level, boolean firstJoin) { initialized = true; }

    public boolean uninitialized() { return !initialized; }

    public boolean overrideRender() { return false; }
}
