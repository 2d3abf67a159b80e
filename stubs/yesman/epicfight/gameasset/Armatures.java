/* Stand-in for Epic Fight's armature assets: the biped and spider joint trees in their bind pose, and the armature each entity type uses. */
package yesman.epicfight.gameasset;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.model.armature.SpiderArmature;

public final class Armatures {
    /** Joint i is named NAMES[i], hangs under joint PARENTS[i] and stands at POSITIONS[i] (blocks, y up) in the bind pose. */
    public static final AssetAccessor<HumanoidArmature> BIPED = accessor("biped", build(
            new String[] {"Root", "Thigh_R", "Leg_R", "Knee_R", "Thigh_L", "Leg_L", "Knee_L", "Torso", "Chest", "Head",
                    "Shoulder_R", "Arm_R", "Hand_R", "Elbow_R", "Tool_R", "Shoulder_L", "Arm_L", "Hand_L", "Elbow_L", "Tool_L"},
            new int[] {-1, 0, 1, 2, 0, 4, 5, 0, 7, 8, 8, 10, 11, 11, 12, 8, 15, 16, 16, 17},
            new float[][] {{0, 0, 0}, {-0.12F, 0.75F, 0}, {-0.12F, 0.375F, 0}, {-0.12F, 0.375F, 0}, {0.12F, 0.75F, 0},
                    {0.12F, 0.375F, 0}, {0.12F, 0.375F, 0}, {0, 0.75F, 0}, {0, 1.125F, 0}, {0, 1.5F, 0}, {-0.25F, 1.375F, 0},
                    {-0.375F, 1.375F, 0}, {-0.375F, 1.0F, 0}, {-0.375F, 1.0F, 0}, {-0.375F, 0.75F, 0}, {0.25F, 1.375F, 0},
                    {0.375F, 1.375F, 0}, {0.375F, 1.0F, 0}, {0.375F, 1.0F, 0}, {0.375F, 0.75F, 0}},
            HumanoidArmature::new, "biped"));
    public static final AssetAccessor<SpiderArmature> SPIDER = accessor("spider", build(
            new String[] {"Root", "Stomach", "Head", "LL1", "RL1", "LL2", "RL2", "LL3", "RL3", "LL4", "RL4"},
            new int[] {-1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1},
            new float[][] {{0, 0, 0}, {0, 0.56F, 0}, {0, 0.56F, -0.4F}, {0.3F, 0.56F, -0.2F}, {-0.3F, 0.56F, -0.2F},
                    {0.3F, 0.56F, -0.07F}, {-0.3F, 0.56F, -0.07F}, {0.3F, 0.56F, 0.07F}, {-0.3F, 0.56F, 0.07F},
                    {0.3F, 0.56F, 0.2F}, {-0.3F, 0.56F, 0.2F}},
            SpiderArmature::new, "spider"));
    private static final Map<EntityType<?>, AssetAccessor<? extends Armature>> BY_TYPE = new ConcurrentHashMap<>();

    private interface Factory<A extends Armature> {
        A create(String name, int jointNumber, Joint root, Map<String, Joint> joints);
    }

    /**
     * The joint trees are built here from fixed arrays, with each joint's local matrix holding
     * only its offset from its parent's bind position and no rotation. Epic Fight itself loads its
     * armatures from model files in its assets.
     */
    private static <A extends Armature> A build(String[] names, int[] parents, float[][] positions, Factory<A> factory, String name) {
        Joint[] joints = new Joint[names.length];
        Map<String, Joint> byName = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            float[] parent = parents[i] < 0 ? new float[3] : positions[parents[i]];
            OpenMatrix4f local = new OpenMatrix4f();
            local.m30 = positions[i][0] - parent[0];
            local.m31 = positions[i][1] - parent[1];
            local.m32 = positions[i][2] - parent[2];
            joints[i] = new Joint(names[i], i, local);
            byName.put(names[i], joints[i]);
            if (parents[i] >= 0) joints[parents[i]].addSubJoints(joints[i]);
        }
        A armature = factory.create(name, names.length, joints[0], byName);
        armature.bakeOriginMatrices();
        return armature;
    }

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
