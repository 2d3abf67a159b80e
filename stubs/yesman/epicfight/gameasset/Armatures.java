/* Stand-in for Epic Fight's armature assets: the biped and spider joint trees and the armature each entity type uses. */
package yesman.epicfight.gameasset;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.model.armature.SpiderArmature;

public final class Armatures {
    public static final AssetAccessor<HumanoidArmature> BIPED = accessor("biped", new HumanoidArmature(
            new String[] {"Root", "Thigh_R", "Leg_R", "Knee_R", "Thigh_L", "Leg_L", "Knee_L", "Torso", "Chest", "Head",
                    "Shoulder_R", "Arm_R", "Hand_R", "Elbow_R", "Tool_R", "Shoulder_L", "Arm_L", "Hand_L", "Elbow_L", "Tool_L"},
            new int[] {-1, 0, 1, 2, 0, 4, 5, 0, 7, 8, 8, 10, 11, 11, 12, 8, 15, 16, 16, 17}));
    public static final AssetAccessor<SpiderArmature> SPIDER = accessor("spider", new SpiderArmature(
            new String[] {"Root", "Stomach", "Head", "LL1", "RL1", "LL2", "RL2", "LL3", "RL3", "LL4", "RL4"},
            new int[] {-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
    private static final Map<EntityType<?>, AssetAccessor<? extends Armature>> BY_TYPE = new ConcurrentHashMap<>();

    private static <A extends Armature> AssetAccessor<A> accessor(String name, A armature) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("epicfight", "armature/" + name);
        return new AssetAccessor<>() {
            @Override public A get() { return armature; }
            @Override public ResourceLocation registryName() { return id; }
        };
    }

    public static void registerEntityTypeArmature(EntityType<?> type, AssetAccessor<? extends Armature> armature) {
        BY_TYPE.put(type, armature);
    }

    /** The armature registered for the type; the biped where none is. */
    public static AssetAccessor<? extends Armature> getArmature(EntityType<?> type) {
        return BY_TYPE.getOrDefault(type, BIPED);
    }

    private Armatures() {}
}
