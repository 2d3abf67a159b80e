/* Stand-in for NeoForge's PlayLevelSoundEvent: a sound about to play in a level, whose volume listeners may change. */
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class PlayLevelSoundEvent extends Event {
    private final Level level;
    private final Holder<SoundEvent> sound;
    private float newVolume;

    protected PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, float volume) {
        this.level = level;
        this.sound = sound;
        this.newVolume = volume;
    }

    public Level getLevel() { return level; }
    public Holder<SoundEvent> getSound() { return sound; }
    public float getNewVolume() { return newVolume; }
    public void setNewVolume(float volume) { newVolume = volume; }

    /** A sound played by an entity, in the entity's level. */
    public static class AtEntity extends PlayLevelSoundEvent {
        public AtEntity(Entity entity, Holder<SoundEvent> sound, float volume) {
            super(entity.level(), sound, volume);
        }
    }

    /** A sound played at a position of a level. */
    public static class AtPosition extends PlayLevelSoundEvent {
        public AtPosition(Level level, Holder<SoundEvent> sound, float volume) {
            super(level, sound, volume);
        }
    }
}
