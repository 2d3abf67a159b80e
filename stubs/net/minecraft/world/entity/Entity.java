/*
 * Stand-in for Minecraft's Entity (the game is not served by any registry): holds the id, uuid,
 * type, level, position, tick count, removal flag and NeoForge data attachments that the mod and
 * the stand-ins read and write.
 */
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.extensions.IEntityExtension;

public class Entity implements IEntityExtension {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid = UUID.randomUUID();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private Level level;
    private boolean removed;
    private double x;
    private double y;
    private double z;
    /**
     * Nothing in this stub sets xRot, glowing or vehicle, so getXRot gives 0, isCurrentlyGlowing
     * false and isPassenger false, where Minecraft changes them as the entity turns, glows or
     * rides.
     */
    private float xRot;
    private boolean invisible;
    private boolean glowing;
    private Entity vehicle;
    public float xRotO;
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    /**
     * Reads the type's width on every call, as getBbHeight reads its height; Minecraft reads the
     * entity's current dimensions, which can differ from the type's, as for a baby.
     */
    public float getBbWidth() { return type.getWidth(); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 position() { return new Vec3(x, y, z); }

    public double distanceToSqr(Entity other) {
        double distance = distanceTo(other);
        return distance * distance;
    }

    public float getBbHeight() { return type.getHeight(); }
    public float getXRot() { return xRot; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    /** As in Minecraft, a spectator sees invisible entities. */
    public boolean isInvisibleTo(Entity viewer) { return invisible && !(viewer instanceof Player player && player.isSpectator()); }
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isCurrentlyGlowing() { return glowing; }

    public double distanceTo(Entity other) {
        return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z));
    }
    public boolean isRemoved() { return removed; }
    public boolean isAlive() { return !removed; }

    public MinecraftServer getServer() {
        return level instanceof ServerLevel server ? server.getServer() : null;
    }

    /** Removes the entity from its level, which posts the leave event. */
    public void discard() {
        removed = true;
        level.removeEntity(this);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, ignored -> type.createDefault(this));
    }

    public synchronized <T> T setData(AttachmentType<T> type, T value) {
        @SuppressWarnings("unchecked")
        T previous = (T) attachments.put(type, value);
        return previous;
    }
}
