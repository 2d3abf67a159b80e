/*
 * Forwards parries to the posture server events when an incoming damage event is marked parried.
 * The hook runs after setParried completes and fires at most once per event instance, through
 * HookGuard under the label "parry". Parries whose offender is not a living entity are ignored.
 */
package dev.nire9734.epicfightposture.neoforge.mixin;

import dev.nire9734.epicfightposture.HookGuard;
import dev.nire9734.epicfightposture.NeoForgePostureServerEvents;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.event.types.entity.TakeDamageEvent;
import yesman.epicfight.skill.guard.GuardSkill;

@Mixin(value = TakeDamageEvent.Income.class, remap = false)
public abstract class ParryDetectionMixin {
    /**
     * Per event instance, so repeated setParried(true) calls on the same event report only one
     * parry.
     */
    @Unique
    private boolean efpi$parryHandled;

    @Inject(method = "setParried", at = @At("TAIL"))
    private void efpi$handleParry(boolean parried, CallbackInfo callback) {
        // Clearing the parry with false never triggers the hook.
        if (!parried || efpi$parryHandled) {
            return;
        }
        TakeDamageEvent.Income event = (TakeDamageEvent.Income) (Object) this;
        Entity attacker = GuardSkill.getOffender(event.getDamageSource());
        if (!(attacker instanceof LivingEntity living)) {
            return;
        }
        // Set only after a living attacker is found, so a call with a non-living offender does not
        // mark the event as handled.
        efpi$parryHandled = true;
        HookGuard.run("parry", () -> NeoForgePostureServerEvents.onParried(
                living, (LivingEntity) event.getEntityPatch().getOriginal(),
                event.getDamageSource(), event.getDamage()));
    }
}
