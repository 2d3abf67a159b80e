/* Stand-in for Epic Fight's damage source: a damage source carrying the attack's impact. */
package yesman.epicfight.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public class EpicFightDamageSource extends DamageSource {
    private final float impact;

    public EpicFightDamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, float impact) {
        super(type, directEntity, causingEntity);
        this.impact = impact;
    }

    public float calculateImpact() { return impact; }
}
