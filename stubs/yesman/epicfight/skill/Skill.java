/* Stand-in for Epic Fight's Skill: the resource a skill consumes, each with the predicate that checks it can be paid. */
package yesman.epicfight.skill;

import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class Skill {
    public enum Resource {
        NONE((container, patch, amount) -> true),
        STAMINA((container, patch, amount) -> patch.getStamina() >= amount);

        public final ResourcePredicate predicate;

        Resource(ResourcePredicate predicate) {
            this.predicate = predicate;
        }

        @FunctionalInterface
        public interface ResourcePredicate {
            boolean canExecute(SkillContainer container, PlayerPatch<?> patch, float amount);
        }
    }
}
