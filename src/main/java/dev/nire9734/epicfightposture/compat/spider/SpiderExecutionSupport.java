/*
 * Decides whether a patch can use the spider execution and builds the execution type for it.
 * Callers ask isCompatible first and then call replaceVictimAnimation, which rechecks
 * compatibility itself. Both patch classes for spiders share this logic.
 */
package dev.nire9734.epicfightposture.compat.spider;

import dev.nire9734.epicfightposture.animation.PostureAnimations;

import net.shelmarow.combat_evolution.execution.ExecutionTypeManager;

import yesman.epicfight.model.armature.SpiderArmature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class SpiderExecutionSupport {
    public static boolean isCompatible(LivingEntityPatch<?> patch) {
        // Without a loaded SPIDER_EXECUTED animation there is nothing to replace the victim
        // animation with, so every patch counts as incompatible.
        if (patch == null || PostureAnimations.SPIDER_EXECUTED == null) {
            return false;
        }
        // Any Throwable from getOriginal or getArmature is treated as incompatible, so callers get
        // false instead of an exception.
        try {
            return patch.getOriginal() != null && patch.getArmature() instanceof SpiderArmature;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static ExecutionTypeManager.Type replaceVictimAnimation(LivingEntityPatch<?> patch,
                                                                   ExecutionTypeManager.Type originalType) {
        if (originalType == null || !isCompatible(patch)) {
            return originalType;
        }
        // A new Type copies the executor animation, offset, rotationOffset and totalTick; only the
        // second slot, the victim animation, changes.
        return new ExecutionTypeManager.Type(
                originalType.executionAnimation(),
                PostureAnimations.SPIDER_EXECUTED,
                originalType.offset(),
                originalType.rotationOffset(),
                originalType.totalTick());
    }

    private SpiderExecutionSupport() {}
}
