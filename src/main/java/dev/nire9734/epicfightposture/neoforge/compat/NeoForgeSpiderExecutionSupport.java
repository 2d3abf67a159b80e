/*
 * Decides whether a patch can use the spider-executed animation and builds execution types that
 * substitute it.
 */
package dev.nire9734.epicfightposture.neoforge.compat;

import dev.nire9734.epicfightposture.neoforge.animation.NeoForgePostureAnimations;

import net.shelmarow.combat_evolution.execution.ExecutionTypeManager;

import yesman.epicfight.model.armature.SpiderArmature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Spider execution support, used only when the spider-executed animation is
 * loaded and the patch uses a spider armature.
 */
public final class NeoForgeSpiderExecutionSupport {
    private NeoForgeSpiderExecutionSupport() {}

    public static boolean isCompatible(LivingEntityPatch<?> patch) {
        // A null SPIDER_EXECUTED means that animation is unavailable, so every patch is treated as
        // incompatible.
        if (patch == null || NeoForgePostureAnimations.SPIDER_EXECUTED == null) return false;
        try {
            return patch.getOriginal() != null
                    && patch.getArmature() instanceof SpiderArmature;
        } catch (RuntimeException | LinkageError incompatible) {
            return false;
        }
    }

    public static ExecutionTypeManager.Type replaceVictimAnimation(
            LivingEntityPatch<?> patch,
            ExecutionTypeManager.Type originalType
    ) {
        if (originalType == null || !isCompatible(patch)) return originalType;
        // A new Type is built that copies the execution animation, offset, rotation offset and
        // total tick unchanged and puts SPIDER_EXECUTED in the second constructor slot.
        return new ExecutionTypeManager.Type(
                originalType.executionAnimation(),
                NeoForgePostureAnimations.SPIDER_EXECUTED,
                originalType.offset(),
                originalType.rotationOffset(),
                originalType.totalTick());
    }
}
