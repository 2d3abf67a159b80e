/*
 * Stand-in for Epic Fight's PlayerPatch: stamina with its maximum, paying a skill's resource, the
 * server pre-tick that drains stamina while an item is held up and regenerates it once the player
 * has not acted for 30 ticks, and the
 * biped stuns.
 */
package yesman.epicfight.world.capabilities.entitypatch.player;

import net.minecraft.world.entity.player.Player;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.world.capabilities.entitypatch.HumanoidMobPatch;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.StunType;

public abstract class PlayerPatch<T extends Player> extends LivingEntityPatch<T> {
    protected float stamina = 15.0F;
    protected int tickSinceLastAction;

    protected PlayerPatch(T player) {
        super(player);
    }

    public float getMaxStamina() { return 15.0F; }
    public float getStamina() { return stamina; }
    public void setStamina(float value) { stamina = Math.max(0.0F, Math.min(getMaxStamina(), value)); }
    public void resetActionTick() { tickSinceLastAction = 0; }
    public int getTickSinceLastAction() { return tickSinceLastAction; }

    /** Pays the resource when its predicate allows the amount. */
    public boolean consumeForSkill(Skill skill, Skill.Resource resource, float amount) {
        if (!resource.predicate.canExecute(new SkillContainer(skill), this, amount)) return false;
        if (resource == Skill.Resource.STAMINA) {
            setStamina(getStamina() - amount);
            resetActionTick();
        }
        return true;
    }

    public void preTickServer() {
        tickSinceLastAction++;
        if (original.isUsingItem()) {
            setStamina(getStamina() - 0.1F);
        } else if (tickSinceLastAction > 30 && getStamina() < getMaxStamina()) {
            setStamina(getStamina() + getMaxStamina() * 0.01F);
        }
    }

    @Override
    public AssetAccessor<? extends StaticAnimation> getHitAnimation(StunType stunType) {
        return HumanoidMobPatch.bipedHitAnimation(stunType);
    }
}
