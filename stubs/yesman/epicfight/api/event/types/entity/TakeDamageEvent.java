/* Stand-in for Epic Fight's TakeDamageEvent: Income is what a patched entity is about to take, and whether it was parried. */
package yesman.epicfight.api.event.types.entity;

import net.minecraft.world.damagesource.DamageSource;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public abstract class TakeDamageEvent {
    private final LivingEntityPatch<?> entityPatch;
    private final DamageSource damageSource;
    private final float damage;

    protected TakeDamageEvent(LivingEntityPatch<?> entityPatch, DamageSource damageSource, float damage) {
        this.entityPatch = entityPatch;
        this.damageSource = damageSource;
        this.damage = damage;
    }

    public LivingEntityPatch<?> getEntityPatch() { return entityPatch; }
    public DamageSource getDamageSource() { return damageSource; }
    public float getDamage() { return damage; }

    public static class Income extends TakeDamageEvent {
        private boolean parried;

        public Income(LivingEntityPatch<?> entityPatch, DamageSource damageSource, float damage) {
            super(entityPatch, damageSource, damage);
        }

        public boolean isParried() { return parried; }
        public void setParried(boolean parried) { this.parried = parried; }
    }
}
