/*
 * Test helper: made-up GeckoLib models as GeckoLib's loader bakes them, in its units (pivots and
 * boxes in sixteenths of a block, feet at zero, vertices in blocks): a humanoid of bones (a root
 * holding head, body, arms and legs), a blob that is no humanoid, and a chestplate of one armour bone
 * with a plate on its chest; the mob and the armour item they belong to.
 */
package dev.nire9734.epicfightposture;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.model.GeoModel;

public final class GeckoModels {
    public static final class GeckoMob extends Mob implements GeoAnimatable {
        public GeckoMob(EntityType<Mob> type, Level level) { super(type, level); }
    }

    public static final class ArmourItem extends Item implements GeoItem {}

    /** A bone with one box (x, y, z, width, height, depth) or none; its values saved as its initial snapshot. */
    public static GeoBone bone(List<GeoBone> siblings, GeoBone parent, String name, float px, float py, float pz, float... box) {
        GeoBone bone = new GeoBone(parent, name);
        bone.updatePivot(px, py, pz);
        if (box.length == 6) bone.getCubes().add(cube(box[0], box[1], box[2], box[3], box[4], box[5]));
        bone.saveInitialSnapshot();
        siblings.add(bone);
        return bone;
    }

    private static GeoCube cube(float x, float y, float z, float w, float h, float d) {
        float[] lo = {x / 16, y / 16, z / 16};
        float[] hi = {(x + w) / 16, (y + h) / 16, (z + d) / 16};
        List<GeoQuad> quads = new ArrayList<>();
        for (int axis = 0; axis < 3; axis++) {
            for (int side = 0; side < 2; side++) {
                int u = (axis + 1) % 3;
                int v = (axis + 2) % 3;
                GeoVertex[] corners = new GeoVertex[4];
                for (int corner = 0; corner < 4; corner++) {
                    float[] position = new float[3];
                    position[axis] = side == 0 ? lo[axis] : hi[axis];
                    position[u] = corner == 1 || corner == 2 ? hi[u] : lo[u];
                    position[v] = corner >= 2 ? hi[v] : lo[v];
                    corners[corner] = new GeoVertex(new Vector3f(position), corner == 1 || corner == 2 ? 1 : 0, corner >= 2 ? 1 : 0);
                }
                float[] normal = new float[3];
                normal[axis] = side == 0 ? -1 : 1;
                quads.add(new GeoQuad(corners, new Vector3f(normal)));
            }
        }
        return new GeoCube(quads.toArray(GeoQuad[]::new), new Vec3(0, 0, 0), new Vec3(0, 0, 0), new Vec3(w, h, d));
    }

    public static BakedGeoModel humanoid() {
        List<GeoBone> bones = new ArrayList<>();
        GeoBone root = bone(bones, null, "root", 0, 0, 0);
        List<GeoBone> parts = root.getChildBones();
        bone(parts, root, "head", 0, 24, 0, -4, 24, -4, 8, 8, 8);
        bone(parts, root, "body", 0, 24, 0, -4, 12, -2, 8, 12, 4);
        bone(parts, root, "right_arm", -5, 22, 0, -8, 12, -2, 4, 12, 4);
        bone(parts, root, "left_arm", 5, 22, 0, 4, 12, -2, 4, 12, 4);
        bone(parts, root, "right_leg", -1.9F, 12, 0, -3.9F, 0, -2, 4, 12, 4);
        bone(parts, root, "left_leg", 1.9F, 12, 0, -0.1F, 0, -2, 4, 12, 4);
        return new BakedGeoModel(bones);
    }

    public static BakedGeoModel blob() {
        List<GeoBone> bones = new ArrayList<>();
        bone(bones, null, "cube", 0, 4, 0, -4, 0, -4, 8, 8, 8);
        return new BakedGeoModel(bones);
    }

    public static BakedGeoModel chestplate() {
        List<GeoBone> bones = new ArrayList<>();
        GeoBone body = bone(bones, null, "armorBody", 0, 24, 0, -4.5F, 11.5F, -2.5F, 9, 13, 5);
        bone(body.getChildBones(), body, "chestArmor", 0, 24, 0, -4, 16, -2.5F, 8, 6, 0.5F);
        return new BakedGeoModel(bones);
    }

    /** A GeoModel of one baked model and one texture. */
    public static <T extends GeoAnimatable> GeoModel<T> model(BakedGeoModel baked, String texture) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("othermod", "geo/" + texture + ".geo.json");
        return new GeoModel<>() {
            @Override public ResourceLocation getModelResource(T animatable) { return location; }
            @Override public ResourceLocation getTextureResource(T animatable) {
                return ResourceLocation.fromNamespaceAndPath("othermod", "textures/entity/" + texture + ".png");
            }
            @Override public BakedGeoModel getBakedModel(ResourceLocation asked) { return location.equals(asked) ? baked : null; }
        };
    }

    private GeckoModels() {}
}
