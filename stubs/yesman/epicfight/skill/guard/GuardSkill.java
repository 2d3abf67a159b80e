/*
 * Stand-in for Epic Fight's GuardSkill: finds who is behind a hit, and guards an incoming hit by
 * paying stamina for it (the impact times one plus the penalty, which grows with each guard); a
 * guard that cannot be paid breaks into the neutralize stun.
 */
package yesman.epicfight.skill.guard;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import yesman.epicfight.registry.entries.EpicFightSkillDataKeys;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.api.event.types.entity.TakeDamageEvent;
import yesman.epicfight.world.damagesource.StunType;

public class GuardSkill extends Skill {
    public enum BlockType { GUARD_BREAK, GUARD, ADVANCED_GUARD }

    /** The entity that caused the damage: the shooter of a projectile, the attacker of a melee hit. */
    public static Entity getOffender(DamageSource source) {
        return source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
    }

    public void guard(SkillContainer container, CapabilityItem itemCapability, ServerPlayerPatch playerPatch,
                      TakeDamageEvent.Income event, float knockback, float impact, boolean advanced) {
        float penalty = container.getDataManager().getDataValue(EpicFightSkillDataKeys.PENALTY);
        boolean paid = playerPatch.consumeForSkill(this, Skill.Resource.STAMINA, impact * (1.0F + penalty));
        BlockType blockType = paid ? BlockType.GUARD : BlockType.GUARD_BREAK;
        finish(container, playerPatch, blockType, penalty);
    }

    protected void finish(SkillContainer container, ServerPlayerPatch playerPatch, BlockType blockType, float penalty) {
        if (blockType == BlockType.GUARD_BREAK) {
            playerPatch.applyStun(StunType.NEUTRALIZE, 0.0F);
        } else if (blockType == BlockType.GUARD) {
            container.getDataManager().setDataSync(EpicFightSkillDataKeys.PENALTY, penalty + 0.2F);
        }
    }
}
