/*
 * Runs one special guard-break render callback so that an exception or unbalanced push/pop inside
 * it cannot spoil the surrounding frame. A failure is recorded in SpecialRenderFailures and logged
 * once per entity type. Afterwards the PoseStack is popped back to the pose that was on top at
 * entry.
 */
package dev.nire9734.epicfightposture.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.SpecialRenderFailures;

import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

/**
 * Keeps one third-party special-mob guard-break renderer from corrupting the frame that contains it.
 *
 * <p>A renderer may fail or return with unbalanced pushes and pops. The PoseStack is restored to its
 * entry pose afterwards, and an entity type whose renderer threw is disabled.</p>
 */
public final class SpecialRenderGuard {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int MAX_RESTORE_POPS = 64;

    public static void render(LivingEntity entity, PoseStack poseStack, Runnable body) {
        // restore compares poses by identity, so this must be the exact Pose object on top before
        // the callback runs.
        PoseStack.Pose entry = poseStack.last();
        try {
            body.run();
        } catch (VirtualMachineError fatal) {
            // Out-of-memory and stack-overflow errors are passed on, not absorbed.
            throw fatal;
        } catch (Throwable failure) {
            // Posture rendering is auxiliary; a failing renderer must not abort the frame.
            Object type = entity == null ? null : entity.getType();
            // disable is true only for a type's first failure, so each type is logged once.
            if (SpecialRenderFailures.disable(type)) {
                LOGGER.error("Epic Fight Posture Integration disabled the guard break renderer for {} "
                                + "after an error; it renders normally until resources are reloaded",
                        type, failure);
            }
        } finally {
            if (restore(poseStack, entry)) {
                LOGGER.debug("Restored an unbalanced PoseStack after special rendering of {}",
                        entity == null ? null : entity.getType());
            }
        }
    }

    static boolean restore(PoseStack poseStack, PoseStack.Pose entry) {
        if (poseStack.last() == entry) return false;
        for (int i = 0; i < MAX_RESTORE_POPS && poseStack.last() != entry; i++) {
            // Pop until the entry pose is back on top, never past the root pose and at most
            // MAX_RESTORE_POPS times.
            if (poseStack.clear()) break;
            poseStack.popPose();
        }
        // Returns true even if the pop limit or the root pose stopped the loop before the entry
        // pose came back.
        return true;
    }

    private SpecialRenderGuard() {}
}
