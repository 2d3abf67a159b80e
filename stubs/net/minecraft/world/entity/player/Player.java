/* Stand-in for Minecraft's Player: a profile and creative or spectator mode. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile profile;
    private boolean creative;
    private boolean spectator;

    public Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.profile = new GameProfile(UUID.randomUUID(), name);
    }

    public GameProfile getGameProfile() { return profile; }
    public boolean isCreative() { return creative; }
    public boolean isSpectator() { return spectator; }
    public void setGameMode(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
    }

    /** Players on no team may always harm each other. */
    public boolean canHarmPlayer(Player other) { return true; }
}
