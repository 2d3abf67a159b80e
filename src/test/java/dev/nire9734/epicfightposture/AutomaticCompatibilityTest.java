/* J18 and J19 on a client: Epic Fight's patch-registry event gives bogged and giant lightweight humanoid patches as the config allows, never to a multipart entity; such a patch takes only the neutralize stun and animates idle and death. */
package dev.nire9734.epicfightposture;

import static dev.nire9734.epicfightposture.Arena.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeLightweightHumanoidPatch;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.provider.CommonEntityPatchProvider;
import yesman.epicfight.world.damagesource.StunType;

/**
 * Checks which patch Epic Fight attaches to a spawned mob and how such a patch reacts to stuns,
 * posture breaks, ticks and death. patchOf reads the patch from the capability, and reregister
 * edits server.toml and then re-posts Epic Fight's registration. A config change is therefore seen
 * only by mobs spawned after that repost; mobs already in the world keep their patch. Each test
 * restores the exact default text of every key it edits. editServerConfig only replaces text that
 * matches exactly, so a key left edited would make later edits in the same run throw
 * IllegalArgumentException.
 */
class AutomaticCompatibilityTest {
    static EntityPatch<?> patchOf(Mob mob) {
        // The lookup asks for the base EntityPatch type, so the tests can check for the
        // lightweight class with instanceof. A missing patch and a patch of another type both
        // count as "not lightweight".
        return EpicFightCapabilities.getEntityPatch(mob, EntityPatch.class);
    }

    /** Edits server.toml and lets Epic Fight post its patch-registry event again. */
    static void reregister(String from, String to) {
        // The edit and the config reload come first, so the repost on the next line sees the new
        // values.
        editServerConfig(from, to);
        CommonEntityPatchProvider.INSTANCE.registerEntityPatches();
    }

    @Test
    void fixedCandidatesFollowTheConfigAndMultipartIsRefused() {
        // Starts the game before the EntityType constants below are read as arguments to spawn.
        game();
        assertInstanceOf(NeoForgeLightweightHumanoidPatch.class, patchOf(spawn(EntityType.BOGGED)));
        assertInstanceOf(NeoForgeLightweightHumanoidPatch.class, patchOf(spawn(EntityType.GIANT)));
        // spawn can only build a plain Mob, so this subclass, which reports itself as multipart,
        // is added to the overworld directly.
        Mob parts = new Mob(EntityType.BOGGED, server().overworld()) {
            @Override public boolean isMultipartEntity() { return true; }
        };
        server().overworld().addFreshEntity(parts);
        assertFalse(patchOf(parts) instanceof NeoForgeLightweightHumanoidPatch);
        try {
            // With only the giant blacklisted, the bogged spawned next must still get the
            // lightweight patch, so the blacklist works per entity type.
            reregister("entity_blacklist = []", "entity_blacklist = [\"minecraft:giant\"]");
            assertFalse(patchOf(spawn(EntityType.GIANT)) instanceof NeoForgeLightweightHumanoidPatch);
            assertInstanceOf(NeoForgeLightweightHumanoidPatch.class, patchOf(spawn(EntityType.BOGGED)));
            reregister("automatic_compatibility = true", "automatic_compatibility = false");
            assertFalse(patchOf(spawn(EntityType.BOGGED)) instanceof NeoForgeLightweightHumanoidPatch);
        } finally {
            // The blacklist is restored without a repost, so the single reregister that follows
            // sees both default values at once.
            editServerConfig("entity_blacklist = [\"minecraft:giant\"]", "entity_blacklist = []");
            reregister("automatic_compatibility = false", "automatic_compatibility = true");
        }
    }

    @Test
    void lightweightPatchTakesOnlyNeutralizeAndAnimatesIdleAndDeath() {
        ServerPlayer player = player("Alex");
        Mob bogged = spawn(EntityType.BOGGED);
        LivingEntityPatch<?> patch = (LivingEntityPatch<?>) patchOf(bogged);
        // The lightweight patch refuses a SHORT stun (false); only the neutralize that a posture
        // break applies is taken.
        assertFalse(patch.applyStun(StunType.SHORT, 1));
        // breakPosture sets the attack multiplier to 5 and hits with damage 3 and impact 6 until
        // the posture breaks, at most four times, then sets the multiplier back.
        breakPosture(player, bogged);
        assertTrue(posture(bogged).broken());
        assertSame(Animations.BIPED_COMMON_NEUTRALIZED, patch.getAnimator().getPlayerFor(null).getRealAnimation());

        // One server tick lets the patch update its living motion before the idle animation is
        // read.
        ticks(1);
        assertSame(Animations.BIPED_IDLE, patch.getAnimator().getLivingAnimation(patch.getCurrentLivingMotion()));
        // Health 0 followed by one tick moves the living motion to death.
        bogged.setHealth(0);
        ticks(1);
        assertSame(Animations.BIPED_DEATH, patch.getAnimator().getLivingAnimation(patch.getCurrentLivingMotion()));

        editServerConfig("automatic_compatibility = true", "automatic_compatibility = false");
        try {
            // This is the same patch that accepted the neutralize above; with the switch off it
            // refuses even that.
            assertFalse(patch.applyStun(StunType.NEUTRALIZE, 1), "refused while compatibility is off");
        } finally {
            editServerConfig("automatic_compatibility = false", "automatic_compatibility = true");
        }
    }
}
