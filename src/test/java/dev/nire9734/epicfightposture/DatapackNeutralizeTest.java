/* J6: a datapack humanoid with stun animations but no neutralize gets the biped one when a player hits it; one with none, or with a map it cannot change, is refused (the failure warned once). */
package dev.nire9734.epicfightposture;

import static dev.nire9734.epicfightposture.Arena.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.data.reloader.MobPatchReloadListener;
import yesman.epicfight.api.data.reloader.MobPatchReloadListener.CustomHumanoidMobPatchProvider;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.damagesource.StunType;

/**
 * Registers humanoid entity types in a datapackmod namespace together with custom patch providers,
 * then hits them. The mod adds the biped neutralize animation to a provider's stun map when the
 * map already has stun animations and can be changed. Otherwise it refuses posture for that mob. A
 * refusal caused by a map that cannot be changed is written to System.err only once, which the
 * second test captures.
 */
class DatapackNeutralizeTest {
    private final ServerPlayer player = player("Steve");

    /**
     * Registers the type in the entity registry under datapackmod:<path>, then binds the provider
     * through MobPatchReloadListener. Each test uses a different path.
     */
    static EntityType<Mob> datapackHumanoid(String path, CustomHumanoidMobPatchProvider provider) {
        EntityType<Mob> type = BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("datapackmod", path), new EntityType<>(0.6F));
        MobPatchReloadListener.register(type, provider);
        return type;
    }

    @Test
    void stunAnimationsWithoutNeutralizeGetTheBipedOne() {
        // The provider has a SHORT stun only. After the hit, its stun map also holds the biped
        // neutralize.
        CustomHumanoidMobPatchProvider provider = new CustomHumanoidMobPatchProvider(Map.of(StunType.SHORT, Animations.BIPED_HIT_SHORT));
        Mob knight = spawn(datapackHumanoid("knight", provider));
        hit(player, knight, 3, 6);
        assertSame(Animations.BIPED_COMMON_NEUTRALIZED, provider.getStunAnimations().get(StunType.NEUTRALIZE));
        assertNotNull(posture(knight), "eligible once it has a neutralize");
    }

    @Test
    void noStunAnimationsOrAnUnchangeableMapAreRefusedAndWarnedOnce() {
        Mob bare = spawn(datapackHumanoid("bare", new CustomHumanoidMobPatchProvider(Map.of())));
        // The getter wraps the map in an unmodifiable view, so the mod cannot add a neutralize to
        // it.
        CustomHumanoidMobPatchProvider frozen = new CustomHumanoidMobPatchProvider(Map.of(StunType.LONG, Animations.BIPED_HIT_LONG)) {
            @Override public Map<StunType, AnimationManager.AnimationAccessor<? extends StaticAnimation>> getStunAnimations() {
                return Collections.unmodifiableMap(super.getStunAnimations());
            }
        };
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for an auto-flushing stream over a buffer, so the warning can be
        // counted. The finally block puts the real stream back even if spawning or hitting throws.
        System.setErr(new PrintStream(log, true));
        Mob statue;
        try {
            statue = spawn(datapackHumanoid("statue", frozen));
            // Each mob is hit twice, so a warning printed on every hit would show up as two.
            for (int i = 0; i < 2; i++) {
                hit(player, bare, 3, 6);
                hit(player, statue, 3, 6);
            }
        } finally {
            System.setErr(err);
        }
        assertNull(posture(bare));
        assertNull(posture(statue));
        // The unmodifiable map still has no NEUTRALIZE entry.
        assertNull(frozen.getStunAnimations().get(StunType.NEUTRALIZE));
        String text = log.toString();
        // split with limit -1 keeps trailing empty pieces, so pieces minus one equals the number
        // of occurrences. For example, one message at the end gives ["…", ""], which is 1.
        assertEquals(1, text.split("neutralize fallback skipped datapackmod:statue", -1).length - 1, text);
        // The provider with no stun animations is refused without any warning.
        assertFalse(text.contains("datapackmod:bare"), text);
    }
}
