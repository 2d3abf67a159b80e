/* J28 and J30: a lightweight-patched mob is drawn by its special renderer only while the client's posture store says it is broken, a failing special renderer is contained, and Epic Fight's health bar draws posture for tracked mobs as the HUD setting says, never for the own player, an invisible or a far mob. */
package dev.nire9734.epicfightposture.neoforge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.nire9734.epicfightposture.Arena;
import dev.nire9734.epicfightposture.Models;
import dev.nire9734.epicfightposture.client.ClientPostureStore;
import dev.nire9734.epicfightposture.client.PostureHudPolicy;
import dev.nire9734.epicfightposture.neoforge.NeoForgePostureClientConfig;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import yesman.epicfight.client.gui.HealthBar;
import yesman.epicfight.client.renderer.RenderEngine;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * JUnit makes a new instance for each test, so buffers, source and the client level start empty in
 * each.
 */
class SpecialRenderingTest {
    static final EntityType<Mob> BRITTLE = Models.type("brittle");
    private final Map<RenderType, BufferBuilder> buffers = new HashMap<>();
    /**
     * Each render type gets one BufferBuilder on first request and the same one afterwards, so
     * every draw into a type appends to it until buffers is cleared.
     */
    private final MultiBufferSource source = type -> buffers.computeIfAbsent(type, ignored -> new BufferBuilder());
    private final Level client = new Level(true);

    /**
     * Sums vertices over every render type whose texture path matches, ignoring the namespace:
     * othermod:textures/entity/mob.png counts for "textures/entity/mob.png".
     */
    private int drawn(String texture) {
        return buffers.entrySet().stream().filter(entry -> entry.getKey().texture().getPath().equals(texture))
                .mapToInt(entry -> entry.getValue().vertices().size()).sum();
    }

    @Test
    void brokenMobsAreDrawnSpeciallyAndAFailingRendererIsContained() {
        EntityRendererProvider.Context context = RendererRegistrationTest.reload();
        Mob knight = new Mob(RendererRegistrationTest.KNIGHT, client);
        client.addFreshEntity(knight);
        LivingEntityRenderer<?, ?> renderer = (LivingEntityRenderer<?, ?>) context.getEntityRenderDispatcher().getRenderer(RendererRegistrationTest.KNIGHT);
        // With no posture in the client store yet, renderEntity returns false and the knight is
        // left to vanilla rendering.
        assertFalse(RenderEngine.renderEntity(knight, renderer, source, new PoseStack(), 15, 0), "not broken: vanilla rendering");
        ClientPostureStore.update(knight.getId(), knight.getUUID(), 0, 3, true);
        buffers.clear();
        assertTrue(RenderEngine.renderEntity(knight, renderer, source, new PoseStack(), 15, 0));
        assertTrue(drawn("textures/entity/mob.png") > 0, "the baked mesh is drawn");

        // A one-element array so the anonymous renderer can count its calls; only the first
        // getTextureLocation call throws, later ones return the texture.
        int[] calls = {0};
        EntityRendererProvider.Context brittle = new EntityRenderDispatcher().onResourceManagerReload(Map.of(BRITTLE,
                (EntityRendererProvider<LivingEntity>) ctx -> new LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>>(ctx, Models.humanoid()) {
                    @Override public ResourceLocation getTextureLocation(LivingEntity entity) {
                        if (calls[0]++ == 0) throw new IllegalStateException("texture lost");
                        return ResourceLocation.fromNamespaceAndPath("othermod", "textures/entity/mob.png");
                    }
                }));
        RenderEngine.reloadRenderers(brittle);
        Mob mob = new Mob(BRITTLE, client);
        client.addFreshEntity(mob);
        ClientPostureStore.update(mob.getId(), mob.getUUID(), 0, 3, true);
        PoseStack stack = new PoseStack();
        // Still true although getTextureLocation threw: the exception stays inside renderEntity.
        assertTrue(RenderEngine.renderEntity(mob, (LivingEntityRenderer<?, ?>) brittle.getEntityRenderDispatcher().getRenderer(BRITTLE), source, stack, 15, 0));
        // clear() is true only when the root pose alone is left, so every push made before the
        // throw was popped.
        assertTrue(stack.clear(), "the PoseStack is balanced again");
        // False although the texture would now load, since calls is already 1: a type whose
        // special render failed once is rendered normally afterwards.
        assertFalse(RenderEngine.renderEntity(mob, (LivingEntityRenderer<?, ?>) brittle.getEntityRenderDispatcher().getRenderer(BRITTLE), source, stack, 15, 0),
                "the failing type renders normally from then on");
        // Rebuilds the standard renderers, since reloadRenderers was last given the brittle
        // context.
        RendererRegistrationTest.reload();
    }

    private static boolean shows(HealthBar bar, Mob mob, LocalPlayerPatch local) {
        return bar.shouldDraw(mob, EpicFightCapabilities.getEntityPatch(mob, LivingEntityPatch.class), local, 0);
    }

    @Test
    void healthBarDrawsPostureOnlyForTrackedMobsAndHonoursTheHudSetting() {
        // Connecting sets Minecraft.getInstance().player, whose patch is passed as the local one
        // to every shouldDraw and draw below.
        Arena.connect("Steve");
        Player local = Minecraft.getInstance().player;
        LocalPlayerPatch localPatch = EpicFightCapabilities.getEntityPatch(local, LocalPlayerPatch.class);
        Mob tracked = new Mob(EntityType.ZOMBIE, client);
        Mob untracked = new Mob(EntityType.ZOMBIE, client);
        Mob full = new Mob(EntityType.ZOMBIE, client);
        Mob invisible = new Mob(EntityType.ZOMBIE, client);
        Mob far = new Mob(EntityType.ZOMBIE, client);
        // All five mobs share position (2, 0, 0) and health 15; each one but untracked gets
        // posture 1.5 of 3, not broken.
        for (Mob mob : List.of(tracked, untracked, full, invisible, far)) {
            client.addFreshEntity(mob);
            mob.setPos(2, 0, 0);
            mob.setHealth(15);
            if (mob != untracked) ClientPostureStore.update(mob.getId(), mob.getUUID(), 1.5F, 3, false);
        }
        // full is at health 20 with posture 3 of 3; it is checked only once the setting is ALWAYS.
        full.setHealth(20);
        ClientPostureStore.update(full.getId(), full.getUUID(), 3, 3, false);
        invisible.setInvisible(true);
        // far differs from tracked only in position, x = 30 against 2.
        far.setPos(30, 0, 0);
        local.setHealth(15);
        // The local player gets a posture entry too, so the own-player check below fails for being
        // that player, not for lacking posture.
        ClientPostureStore.update(local.getId(), local.getUUID(), 1.5F, 3, false);
        HealthBar bar = new HealthBar();
        // Both mobs pass shouldDraw under the setting in force when the test starts, tracked with
        // a posture entry and untracked without one.
        for (Mob mob : List.of(tracked, untracked)) {
            LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(mob, LivingEntityPatch.class);
            assertTrue(bar.shouldDraw(mob, patch, localPatch, 0));
            bar.draw(mob, patch, localPatch, new PoseStack(), source, 0);
        }
        // 16 vertices are four quads of four on the ce_health_bar texture, and 8 on battle_icons
        // are two quads; the texture split shows which bar each mob got.
        assertEquals(16, drawn("textures/gui/bossbar/ce_health_bar.png"), "health and posture quads for the tracked mob alone");
        assertEquals(8, drawn("textures/gui/battle_icons.png"), "Epic Fight's own bar for the untracked one");
        assertFalse(bar.shouldDraw(local, localPatch, localPatch, 0), "the own player's bar");

        // finally resets the setting to DAMAGED_ONLY and disconnects, so a failed check leaves
        // neither ALWAYS, HIDDEN nor the connection to later tests.
        try {
            NeoForgePostureClientConfig.setMobHealthBarVisibility(PostureHudPolicy.Visibility.ALWAYS);
            assertTrue(shows(bar, full, localPatch));
            // Both fail even under ALWAYS: the setting does not override invisibility or distance.
            for (Mob mob : List.of(invisible, far)) {
                assertFalse(shows(bar, mob, localPatch), "invisible or 20 blocks away");
            }
            NeoForgePostureClientConfig.setMobHealthBarVisibility(PostureHudPolicy.Visibility.HIDDEN);
            // HIDDEN suppresses the bar even for the damaged, tracked mob that passed earlier.
            assertFalse(shows(bar, tracked, localPatch));
        } finally {
            NeoForgePostureClientConfig.setMobHealthBarVisibility(PostureHudPolicy.Visibility.DAMAGED_ONLY);
            Arena.disconnect();
        }
    }
}
