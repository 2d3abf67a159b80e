/* Stand-in for Epic Fight's ParryingSkill: an advanced guard parries the hit for half the stamina; otherwise it guards as GuardSkill does. */
package yesman.epicfight.skill.guard;

import yesman.epicfight.api.event.types.entity.TakeDamageEvent;
import yesman.epicfight.registry.entries.EpicFightSkillDataKeys;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

public class ParryingSkill extends GuardSkill {
    @Override
    public void guard(SkillContainer container, CapabilityItem itemCapability, ServerPlayerPatch playerPatch,
                      TakeDamageEvent.Income event, float knockback, float impact, boolean advanced) {
        float penalty = container.getDataManager().getDataValue(EpicFightSkillDataKeys.PENALTY);
        if (advanced) event.setParried(true);
        float cost = advanced ? impact * 0.5F : impact * (1.0F + penalty);
        boolean paid = playerPatch.consumeForSkill(this, Skill.Resource.STAMINA, cost);
        BlockType blockType = !paid ? BlockType.GUARD_BREAK : advanced ? BlockType.ADVANCED_GUARD : BlockType.GUARD;
        finish(container, playerPatch, blockType, penalty);
    }
}
