/* Stand-in for Combat Evolution's own humanoid patch (Combat Evolution is not served by any registry). */
package net.shelmarow.combat_evolution.ai;

import net.minecraft.world.entity.Mob;
import yesman.epicfight.world.capabilities.entitypatch.HumanoidMobPatch;

public class CEHumanoidPatch<T extends Mob> extends HumanoidMobPatch<T> {
    public CEHumanoidPatch(T mob) {
        super(mob);
    }
}
