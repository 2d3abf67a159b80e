/* Stand-in for Epic Fight's GlobalMobPatch: the patch every mob without a registered patch gets. */
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.Mob;

public class GlobalMobPatch extends EntityPatch<Mob> {
    public GlobalMobPatch(Mob mob) {
        super(mob);
    }
}
