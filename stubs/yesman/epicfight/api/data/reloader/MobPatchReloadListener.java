/* Stand-in for Epic Fight's datapack mob patch loader: a datapack humanoid's stun animations; register puts its patch factory in place as a loaded datapack would. */
package yesman.epicfight.api.data.reloader;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.entitypatch.CustomHumanoidMobPatch;
import yesman.epicfight.world.capabilities.provider.CommonEntityPatchProvider;
import yesman.epicfight.world.damagesource.StunType;

public final class MobPatchReloadListener {
    public static class CustomHumanoidMobPatchProvider {
        private final Map<StunType, AnimationManager.AnimationAccessor<? extends StaticAnimation>> stunAnimations = new EnumMap<>(StunType.class);

        public CustomHumanoidMobPatchProvider(Map<StunType, AnimationManager.AnimationAccessor<? extends StaticAnimation>> stunAnimations) {
            this.stunAnimations.putAll(stunAnimations);
        }

        public Map<StunType, AnimationManager.AnimationAccessor<? extends StaticAnimation>> getStunAnimations() { return stunAnimations; }
    }

    public static void register(EntityType<? extends Mob> type, CustomHumanoidMobPatchProvider provider) {
        CommonEntityPatchProvider.INSTANCE.putDatapack(type,
                entity -> entity instanceof Mob mob ? new CustomHumanoidMobPatch<>(mob, provider) : null);
    }

    private MobPatchReloadListener() {}
}
