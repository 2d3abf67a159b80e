/* J20 (client half): a patch provider of the mod's that another mod removed comes back on login, on the settings payload and before an entity joins; a foreign one is refused. */
package dev.nire9734.epicfightposture;

import static dev.nire9734.epicfightposture.Arena.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.nire9734.epicfightposture.neoforge.NeoForgeServerSettings;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeAutoCompatibility;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeLightweightHumanoidPatch;
import dev.nire9734.epicfightposture.neoforge.network.NeoForgeServerSettingsPayload;
import java.lang.reflect.Field;
import launch.Launcher;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.provider.CommonEntityPatchProvider;

class ProviderRecoveryTest {
    /**
     * Calling Arena.game() in a field initializer makes each test instance reach it before its
     * test method runs.
     */
    private final Launcher.Game game = Arena.game();

    @AfterEach
    void leave() { disconnect(); }

    /** Epic Fight's private provider map, as another mod would reach it. */
    @SuppressWarnings("unchecked")
    private static Map<EntityType<?>, Function<Entity, EntityPatch<?>>> providers() throws Exception {
        // getDeclaredField finds the private field; setAccessible must come first or get throws
        // IllegalAccessException.
        Field field = CommonEntityPatchProvider.class.getDeclaredField("capabilities");
        field.setAccessible(true);
        // The map returned is Epic Fight's own instance, so the removes and puts below change its
        // live state.
        return (Map<EntityType<?>, Function<Entity, EntityPatch<?>>>) field.get(CommonEntityPatchProvider.INSTANCE);
    }

    @Test
    void removedProviderIsRestoredOnLoginSettingsAndEntityJoin() throws Exception {
        // Precondition: BOGGED must be one of the mod's own entries, or removing it would not test
        // the mod's recovery.
        assertTrue(NeoForgeAutoCompatibility.isOwnedByEfpi(EntityType.BOGGED));
        providers().remove(EntityType.BOGGED);
        // The login event is posted straight onto the NeoForge bus, with no connection, so only
        // the mod's handler can put the provider back.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        assertTrue(providers().containsKey(EntityType.BOGGED), "restored on login");

        ServerPlayer player = connect("Steve");
        // Removed again after connecting, since login may have restored it already; the restore
        // checked next can only come from the payload.
        providers().remove(EntityType.BOGGED);
        PacketDistributor.sendToPlayer(player, new NeoForgeServerSettingsPayload(NeoForgeServerSettings.localSnapshot()));
        assertTrue(providers().containsKey(EntityType.BOGGED), "restored on the settings payload");

        // A third removal, then a fresh entity joins the client level; its patch type shows the
        // provider was back before the patch was made.
        providers().remove(EntityType.BOGGED);
        Mob bogged = new Mob(EntityType.BOGGED, Minecraft.getInstance().level);
        Minecraft.getInstance().level.addFreshEntity(bogged);
        assertInstanceOf(NeoForgeLightweightHumanoidPatch.class, EpicFightCapabilities.getEntityPatch(bogged, LivingEntityPatch.class),
                "restored before the joining entity got its patch");
    }

    @Test
    void foreignProviderIsRejected() throws Exception {
        // The mod's provider is kept so the finally can put it back and later tests see GIANT as
        // before.
        Function<Entity, EntityPatch<?>> ours = providers().get(EntityType.GIANT);
        // Checking it enabled first shows the false after login is caused by the foreign provider.
        assertTrue(NeoForgeAutoCompatibility.isEnabled(EntityType.GIANT));
        Function<Entity, EntityPatch<?>> foreign = entity -> null;
        providers().put(EntityType.GIANT, foreign);
        try {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
            // The foreign provider stays in place, not overwritten; the mod disables GIANT
            // instead.
            assertSame(foreign, providers().get(EntityType.GIANT));
            assertFalse(NeoForgeAutoCompatibility.isEnabled(EntityType.GIANT));
        } finally {
            providers().put(EntityType.GIANT, ours);
        }
    }
}
