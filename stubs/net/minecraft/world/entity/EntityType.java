/* Stand-in for Minecraft's EntityType: a registered kind of entity with its width and height. */
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", 0.6F);
    public static final EntityType<Mob> ZOMBIE = register("zombie", 0.6F);
    public static final EntityType<Mob> SPIDER = register("spider", 1.4F);
    public static final EntityType<Mob> BOGGED = register("bogged", 0.6F);
    public static final EntityType<Mob> GIANT = register("giant", 3.6F);

    private final float width;
    private final float height;

    public EntityType(float width) {
        this(width, 1.95F);
    }

    public EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Every type registered here gets height 1.95, unlike Minecraft, where a player is 1.8, a
     * spider 0.9 and a giant 12 blocks tall.
     */
    private static <T extends Entity> EntityType<T> register(String path, float width) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(path), new EntityType<T>(width));
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    public float getWidth() { return width; }
    public float getHeight() { return height; }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return "entity." + (id == null ? "unregistered" : id.toString());
    }
}
