/* Stand-in for NeoForge's AttachmentType: data attached to an entity, created on first read. */
package net.neoforged.neoforge.attachment;

import java.util.function.Function;

import net.minecraft.world.entity.Entity;

public final class AttachmentType<T> {
    private final Function<Entity, T> defaultValue;

    public AttachmentType(Function<Entity, T> defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T createDefault(Entity holder) { return defaultValue.apply(holder); }
}
