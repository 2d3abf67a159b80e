/* Stand-in for Epic Fight's GuardSkill: finds who is behind a hit. */
package yesman.epicfight.skill.guard;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import yesman.epicfight.skill.Skill;

public class GuardSkill extends Skill {
    /** The entity that caused the damage: the shooter of a projectile, the attacker of a melee hit. */
    public static Entity getOffender(DamageSource source) {
        return source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
    }
}
