/*
 * Adds a one-time parry notification to TakeDamageEvent.Attack. After setParried(true), it finds
 * the offender from the event's damage source through GuardSkill.getOffender and passes a living
 * offender to PostureManager.onParried, at most once per event instance.
 */
package dev.nire9734.epicfightposture.mixin;

import dev.nire9734.epicfightposture.PostureManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.skill.guard.GuardSkill;
import yesman.epicfight.world.entity.eventlistener.TakeDamageEvent;

@Mixin(value = TakeDamageEvent.Attack.class, remap = false)
public abstract class ParryDetectionMixin {

    /**
     * This is a per-event flag, so each new Attack event can notify once.
     */
    @Unique
    private boolean efpi$parryHandled;

    @Inject(method = "setParried", at = @At("TAIL"))
    private void efpi$onParried(boolean parried, CallbackInfo ci) {
        // setParried(false) and repeated setParried(true) calls after a notification do nothing.
        if (!parried || this.efpi$parryHandled) return;

        TakeDamageEvent.Attack event = (TakeDamageEvent.Attack) (Object) this;
        Entity offender = GuardSkill.getOffender(event.getDamageSource());
        if (offender instanceof LivingEntity offenderLiving) {
            // The flag is set only for a living offender; a non-living or null offender leaves it
            // unset, so a later setParried(true) tries again.
            this.efpi$parryHandled = true;
            PostureManager.onParried(offenderLiving);
        }
    }
}
