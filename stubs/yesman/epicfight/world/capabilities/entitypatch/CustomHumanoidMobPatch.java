/* Stand-in for Epic Fight's datapack humanoid patch: its stun animations come from the datapack provider's map. */
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.Mob;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.data.reloader.MobPatchReloadListener;
import yesman.epicfight.world.damagesource.StunType;

public class CustomHumanoidMobPatch<T extends Mob> extends HumanoidMobPatch<T> {
    private final MobPatchReloadListener.CustomHumanoidMobPatchProvider provider;

    public CustomHumanoidMobPatch(T mob, MobPatchReloadListener.CustomHumanoidMobPatchProvider provider) {
        super(mob);
        this.provider = provider;
    }

    @Override
    public AssetAccessor<? extends StaticAnimation> getHitAnimation(StunType stunType) {
        return provider.getStunAnimations().get(stunType);
    }
}
