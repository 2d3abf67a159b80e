/*
 * Adds Combat Evolution's custom execution contract to Epic Fight spider patches. Execution and
 * custom execution types are allowed only when NeoForgeSpiderExecutionSupport finds the spider
 * compatible, and the victim animation of the chosen execution type is swapped through that same
 * helper. Assassination is refused for spiders.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeSpiderExecutionSupport;

import net.shelmarow.combat_evolution.ai.iml.CustomExecuteEntity;
import net.shelmarow.combat_evolution.execution.ExecutionTypeManager;

import org.spongepowered.asm.mixin.Mixin;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.entitypatch.mob.SpiderPatch;

@Mixin(value = SpiderPatch.class, remap = false)
public abstract class NeoForgeSpiderExecutionMixin implements CustomExecuteEntity {
    @Override
    public boolean canBeExecuted(LivingEntityPatch<?> executorPatch) {
        return NeoForgeSpiderExecutionSupport.isCompatible((LivingEntityPatch<?>) (Object) this);
    }

    /**
     * Always false, regardless of the executor or target.
     */
    @Override
    public boolean canBeAssassinate(LivingEntityPatch<?> executorPatch, LivingEntityPatch<?> targetPatch) {
        return false;
    }

    @Override
    public boolean canUseCustomType(LivingEntityPatch<?> executorPatch, ExecutionTypeManager.Type originalType) {
        // A null original type disables the custom type before the compatibility check is reached.
        return originalType != null &&
                NeoForgeSpiderExecutionSupport.isCompatible((LivingEntityPatch<?>) (Object) this);
    }

    @Override
    public ExecutionTypeManager.Type getExecutionType(LivingEntityPatch<?> executorPatch,
                                                      ExecutionTypeManager.Type originalType) {
        return NeoForgeSpiderExecutionSupport.replaceVictimAnimation(
                (LivingEntityPatch<?>) (Object) this, originalType);
    }
}
