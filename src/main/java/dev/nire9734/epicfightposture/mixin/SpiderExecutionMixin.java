/*
 * Mixes Combat Evolution's CustomExecuteEntity into Epic Fight's SpiderPatch. It uses the same
 * rules as LightweightSpiderPatch, but without the compatibility gate: spiders with a
 * SpiderArmature and a loaded SPIDER_EXECUTED can be executed, get the spider victim animation,
 * and are never assassinated.
 */
package dev.nire9734.epicfightposture.mixin;

import dev.nire9734.epicfightposture.compat.spider.SpiderExecutionSupport;

import net.shelmarow.combat_evolution.ai.iml.CustomExecuteEntity;
import net.shelmarow.combat_evolution.execution.ExecutionTypeManager;

import org.spongepowered.asm.mixin.Mixin;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.mob.SpiderPatch;

/**
 * Enables Combat Evolution's normal execution contract for the Spider.
 */
@Mixin(value = SpiderPatch.class, remap = false)
public abstract class SpiderExecutionMixin implements CustomExecuteEntity {
    @Override
    public boolean canBeExecuted(LivingEntityPatch<?> executorPatch) {
        // The cast goes through Object because the mixin class is not a LivingEntityPatch at
        // compile time; at runtime this is the SpiderPatch.
        return SpiderExecutionSupport.isCompatible((LivingEntityPatch<?>) (Object) this);
    }

    @Override
    public boolean canUseCustomType(LivingEntityPatch<?> executorPatch, ExecutionTypeManager.Type originalType) {
        // A null originalType is refused before the armature check.
        return originalType != null
                && SpiderExecutionSupport.isCompatible((LivingEntityPatch<?>) (Object) this);
    }

    @Override
    public ExecutionTypeManager.Type getExecutionType(LivingEntityPatch<?> executorPatch,
                                                      ExecutionTypeManager.Type originalType) {
        // replaceVictimAnimation returns originalType unchanged when it is null or the patch is
        // incompatible.
        return SpiderExecutionSupport.replaceVictimAnimation((LivingEntityPatch<?>) (Object) this, originalType);
    }

    @Override
    public boolean canBeAssassinate(LivingEntityPatch<?> executorPatch, LivingEntityPatch<?> targetPatch) {
        return false;
    }
}
