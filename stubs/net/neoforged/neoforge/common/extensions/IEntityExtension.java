/* Stand-in for NeoForge's entity extension: whether an entity is made of several parts and whether its riders sit. */
package net.neoforged.neoforge.common.extensions;

public interface IEntityExtension {
    default boolean isMultipartEntity() { return false; }

    default boolean shouldRiderSit() { return true; }
}
