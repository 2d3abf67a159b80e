/*
 * Replaces Epic Fight's floating health bar with a combined health and posture bar for any entity
 * that has a synced posture entry in ClientPostureStore. The shouldDraw hook runs after Epic Fight
 * has decided visibility and overrides that answer for posture-tracked entities. The draw hook
 * then cancels the stock bar, draws visible effect icons, and draws four textured quads laid out
 * by PostureHudGeometry. Both hooks catch runtime and linkage failures and report them once
 * through a shared static flag, so a broken dependency skips the HUD instead of crashing the
 * render loop.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.ExecutionRange;
import dev.nire9734.epicfightposture.client.ClientPostureStore;
import dev.nire9734.epicfightposture.client.PostureHudGeometry;
import dev.nire9734.epicfightposture.client.PostureHudPolicy;
import dev.nire9734.epicfightposture.neoforge.NeoForgePostureClientConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.shelmarow.combat_evolution.ai.CEHumanoidPatch;
import net.shelmarow.combat_evolution.execution.ExecutionHandler;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.client.gui.EntityUI;
import yesman.epicfight.client.gui.HealthBar;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.effect.VisibleMobEffect;

@Mixin(value = HealthBar.class, remap = false, priority = 900)
public abstract class NeoForgeHealthBarMixin {

    /**
     * Every quad in the posture HUD samples from this single 256-pixel texture sheet, so the
     * Layout quads only differ by their UV rectangles.
     */
    @Unique
    private static final ResourceLocation EFPI$HEALTH_BAR =
            ResourceLocation.fromNamespaceAndPath("combat_evolution", "textures/gui/bossbar/ce_health_bar.png");

    /**
     * Becomes true after the first reported failure; later failures are swallowed silently so a
     * per-frame exception logs only once.
     */
    @Unique
    private static boolean efpi$hudFailureLogged;

    @Unique
    private static void efpi$hudFailed(Throwable failure) {
        if (!efpi$hudFailureLogged) {
            efpi$hudFailureLogged = true;
            LoggerFactory.getLogger("Epic Fight Posture Integration")
                    .error("The posture HUD failed to render and was skipped", failure);
        }
    }

    /**
     * Injected at RETURN so Epic Fight's own answer is already computed; each early return without
     * setReturnValue keeps that answer unchanged.
     */
    @Inject(method = "shouldDraw", at = @At("RETURN"), cancellable = true)
    private void efpi$applyOwnHudVisibility(LivingEntity entity, LivingEntityPatch<?> entityPatch,
                                            LocalPlayerPatch localPlayerPatch, float partialTicks,
                                            CallbackInfoReturnable<Boolean> callbackInfo) {
        try {
            // Combat Evolution humanoids keep their original bar and visibility.
            if (entityPatch instanceof CEHumanoidPatch) {
                return;
            }
            if (entity instanceof Player && !ExecutionRange.clientPvpEnabled()) {
                return;
            }
            // The local player's own bar is hidden whenever they have a posture entry.
            if (entity instanceof Player && localPlayerPatch != null &&
                    entity == localPlayerPatch.getOriginal() &&
                    ClientPostureStore.get(entity.getId(), entity.getUUID()) != null) {
                callbackInfo.setReturnValue(false);
                return;
            }
            ClientPostureStore.Entry state = ClientPostureStore.get(entity.getId(), entity.getUUID());
            // Non-player entities are only taken over when the local player could execute them,
            // per efpi$eligible.
            if (state == null || localPlayerPatch == null ||
                    (!(entity instanceof Player) && !efpi$eligible(entityPatch, localPlayerPatch))) {
                return;
            }

            // Posture counts as damaged when below maximum or broken, so a full but broken bar
            // still counts.
            boolean postureDamaged = state.current < state.max || state.broken;
            if (!PostureHudPolicy.shouldDisplay(NeoForgePostureClientConfig.mobHealthBarVisibility(),
                    entity.getHealth(), entity.getMaxHealth(), entity.hurtTime, postureDamaged)) {
                callbackInfo.setReturnValue(false);
                return;
            }

            if (entity.isRemoved() || localPlayerPatch == null) {
                callbackInfo.setReturnValue(false);
                return;
            }
            Player localPlayer = localPlayerPatch.getOriginal();
            if (entity.isInvisibleTo(localPlayer) || entity == localPlayer.getVehicle()) {
                callbackInfo.setReturnValue(false);
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            // The limit is a squared distance, so 400.0 hides bars beyond 20 blocks from the
            // camera entity, not from the player.
            if (minecraft.getCameraEntity() == null ||
                    entity.distanceToSqr(minecraft.getCameraEntity()) >= 400.0D) {
                callbackInfo.setReturnValue(false);
                return;
            }
            callbackInfo.setReturnValue(true);
        } catch (RuntimeException | LinkageError failure) {
            efpi$hudFailed(failure);
        }
    }

    /**
     * Injected at HEAD and cancelled only after every check passes, so entities without posture
     * data fall through to Epic Fight's normal bar.
     */
    @Inject(method = "draw", at = @At("HEAD"), cancellable = true)
    private void efpi$drawCeStyledPosture(LivingEntity entity, LivingEntityPatch<?> entityPatch,
                                          LocalPlayerPatch localPlayerPatch, PoseStack poseStack,
                                          MultiBufferSource bufferSource, float partialTicks,
                                          CallbackInfo callbackInfo) {
        try {
            if (entity instanceof Player && !ExecutionRange.clientPvpEnabled()) {
                return;
            }
            // For players this skips only the local player; for other entities it requires
            // execution eligibility, matching the visibility rules in shouldDraw.
            if (localPlayerPatch == null ||
                    (entity instanceof Player ? entity == localPlayerPatch.getOriginal()
                            : !efpi$eligible(entityPatch, localPlayerPatch))) {
                return;
            }
            ClientPostureStore.Entry posture = ClientPostureStore.get(entity.getId(), entity.getUUID());
            if (posture == null) {
                return;
            }

            callbackInfo.cancel();
            poseStack.pushPose();
            // The finally block pops the pose even if a draw call throws, keeping the PoseStack
            // balanced for the rest of the frame.
            try {
                EntityUI.setupPoseStack(poseStack, entity, 0.0F, entity.getBbHeight() + 0.25F,
                        0.0F, true, partialTicks);
                efpi$drawEffects(entity, localPlayerPatch, poseStack, bufferSource);
                // The divisor is clamped so a max health of 0 yields a finite ratio instead of NaN
                // or infinity; for example 10 of 20 health gives 0.5.
                PostureHudGeometry.Layout hud = PostureHudGeometry.layout(
                        entity.getHealth() / Math.max(entity.getMaxHealth(), 0.0001F),
                        posture.percent(),
                        posture.broken);
                // Backgrounds are drawn before their fills so each fill lands on top of its
                // background.
                efpi$drawQuad(poseStack, bufferSource, hud.healthBackground());
                efpi$drawQuad(poseStack, bufferSource, hud.healthFill());
                efpi$drawQuad(poseStack, bufferSource, hud.postureBackground());
                efpi$drawQuad(poseStack, bufferSource, hud.postureFill());
            } finally {
                poseStack.popPose();
            }
        } catch (RuntimeException | LinkageError failure) {
            efpi$hudFailed(failure);
        }
    }

    @Unique
    private static void efpi$drawQuad(PoseStack poseStack, MultiBufferSource bufferSource,
                                      PostureHudGeometry.Quad quad) {
        EntityUI.drawUIAsLevelModel(poseStack.last(), EFPI$HEALTH_BAR, bufferSource,
                quad.left(), quad.top(), quad.right(), quad.bottom(),
                quad.u1(), quad.v1(), quad.u2(), quad.v2(), 256);
    }

    /**
     * Lays out up to two icons per row above and left of the bar, each 0.3 units square, skipping
     * icons hidden by showIcon.
     */
    @Unique
    private static void efpi$drawEffects(LivingEntity entity, LocalPlayerPatch localPlayerPatch,
                                         PoseStack poseStack, MultiBufferSource bufferSource) {
        // No icons are drawn over the local player.
        if (entity == localPlayerPatch.getOriginal()) {
            return;
        }
        List<MobEffectInstance> visibleEffects = new ArrayList<>();
        for (MobEffectInstance instance : entity.getActiveEffects()) {
            if (instance.showIcon()) {
                visibleEffects.add(instance);
            }
        }

        int count = visibleEffects.size();
        if (count == 0) {
            return;
        }
        // With count 3, columnsMinusOne is 1 and rowsMinusOne is 1, giving baseX -1.1 and baseY
        // 0.0; icons land at (-1.1, 0), (-0.8, 0) and (-1.1, -0.3). A single icon sits at (-0.8,
        // -0.15).
        int columnsMinusOne = count > 1 ? 1 : 0;
        int rowsMinusOne = (count - 1) / 2;
        float baseX = -0.8F - 0.3F * columnsMinusOne;
        float baseY = -0.15F + 0.15F * rowsMinusOne;
        for (int i = 0; i < count; i++) {
            MobEffectInstance instance = visibleEffects.get(i);
            MobEffect effect = instance.getEffect().value();
            ResourceLocation icon;
            // Effects that supply their own icon use it; others fall back to the registry-derived
            // vanilla icon path, and unregistered effects are skipped.
            if (effect instanceof VisibleMobEffect visibleMobEffect) {
                icon = visibleMobEffect.getIcon(instance);
            } else {
                ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(effect);
                if (key == null) {
                    continue;
                }
                icon = ResourceLocation.fromNamespaceAndPath(key.getNamespace(),
                        "textures/mob_effect/" + key.getPath() + ".png");
            }

            if (icon != null) {
                float x = baseX + 0.3F * (i % 2);
                float y = baseY - 0.3F * (i / 2);
                EntityUI.drawUIAsLevelModel(poseStack.last(), icon, bufferSource,
                        x, y, x + 0.3F, y + 0.3F, 0, 0, 256, 256, 256);
            }
        }
    }

    /**
     * Any Throwable from Combat Evolution's support check, including missing classes, counts as
     * not eligible instead of propagating.
     */
    @Unique
    private static boolean efpi$eligible(LivingEntityPatch<?> target, LocalPlayerPatch executor) {
        if (target == null || executor == null || target instanceof CEHumanoidPatch) {
            return false;
        }
        try {
            return ExecutionHandler.isTargetSupported(executor, target);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
