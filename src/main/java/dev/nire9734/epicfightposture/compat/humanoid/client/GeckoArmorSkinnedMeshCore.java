/*
 * Builds skinned Epic Fight meshes from GeckoLib armor models and draws them so they bend with a
 * humanoid armature. A caller opens a thread-local frame with openFrame, which holds the entity,
 * armature, skeleton and body pose, and then calls renderIfSupported for each armor part. The
 * frame records what was drawn so each part is drawn once, and FrameScope.close puts back the
 * earlier frame. For each part the code finds the worn slot and body region, asks the Platform for
 * the posed baked model, and looks up or bakes a mesh in a per-model cache. Baking walks the Gecko
 * bone tree, gives each bone a region, and turns the chosen region's quads into triangles weighted
 * to that region's skeleton joints.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.retarget.HumanoidSkinWeightResolver;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidJoint;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.MeshPartDefinition;
import yesman.epicfight.api.client.model.SingleGroupVertexBuilder;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec2f;
import yesman.epicfight.api.utils.math.Vec3f;

/**
 * Procedural skinning for Gecko humanoid armor. The loader-specific {@link Platform} supplies the prepared
 * armor model, its region bones and the bind pose operations.
 */
public final class GeckoArmorSkinnedMeshCore {
    /**
     * Lower bound used by finitePositive, so a fit scale component of 1.0E-6 or less counts as
     * unusable.
     */
    private static final float EPSILON = 1.0E-6F;
    /** A limb word and then a side letter, as "Arm_R" normalizes to; "leftshoulder" or "chestarmor" are no such name. */
    private static final Pattern SIDE_LETTER =
        Pattern.compile(".*(arm|hand|sleeve|shoulder|elbow|wrist|leg|foot|boot|thigh|knee|shin|calf)[rl]");

    /**
     * Capacity handed to the BoundedLruCache created for each baked model in cachedArmor.
     */
    private static final int MAX_MESH_VARIANTS_PER_MODEL = 128;

    /**
     * Loader-specific hooks; every method here is called during renderIfSupported, and regionBones
     * and poseOperations are called only while a mesh is being baked.
     */
    public interface Platform {
        /**
         * A null result, or one whose baked model or top-level bones are null, makes
         * renderIfSupported return false; thrown errors are caught and treated the same way.
         */
        PreparedArmorBase prepareArmor(GeoArmorRenderer<?> renderer, LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> baseModel, ModelPart source, MultiBufferSource bufferSource, float partialTick);

        /**
         * Must return exactly eight bones, read in order as head, body, right arm, left arm, right
         * leg, left leg, right leg, left leg; any other length makes the armor unsupported.
         */
        GeoBone[] regionBones(GeoArmorRenderer<?> renderer);

        /**
         * Consulted only when the stack is not found in any worn armor slot.
         */
        boolean isArmorSlot(EquipmentSlot slot);

        /**
         * Supplies the bone and cube push operations and the position and normal transforms used
         * to bake vertices into skeleton space.
         */
        GeckoBindPoseOperations poseOperations();
    }

    /**
     * What the Platform returns after posing the model: the model to bake, the texture used for
     * the outline pass, and the render type used for the main pass.
     */
    public record PreparedArmorBase(BakedGeoModel bakedModel, ResourceLocation texture, RenderType renderType) {}

    /**
     * Body areas a Gecko bone can belong to; each maps to one owning skeleton joint in
     * semanticOwner.
     */
    private enum ArmorRegion {
        HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG
    }

    /**
     * PreparedArmorBase plus a snapshot of every bone's visibility and transform, so a posed model
     * with moved bones gets its own cache entry.
     */
    private record PreparedArmor(BakedGeoModel bakedModel, ResourceLocation texture, RenderType renderType,
                                 GeckoArmorCacheKey.ModelState modelState) {}

    /**
     * Stores the raw bits of each float, so keys match only when values are bitwise equal; 1.5F
     * becomes 0x3FC00000, and 0.0F and -0.0F give different keys.
     */
    private record PartTransformKey(int x, int y, int z, int xRot, int yRot, int zRot, int scaleX, int scaleY, int scaleZ) {
        private static PartTransformKey of(ModelPart part, Vector3f fitScale) {
            return new PartTransformKey(Float.floatToIntBits(part.x), Float.floatToIntBits(part.y),
                Float.floatToIntBits(part.z), Float.floatToIntBits(part.xRot), Float.floatToIntBits(part.yRot),
                Float.floatToIntBits(part.zRot), Float.floatToIntBits(fitScale.x), Float.floatToIntBits(fitScale.y),
                Float.floatToIntBits(fitScale.z));
        }
    }

    /**
     * Identifies one baked variant inside a model's cache; changing any field, such as the
     * skeleton or the part's rotation, forces a separate bake.
     */
    private record MeshCacheKey(SkeletonKey skeletonKey, EquipmentSlot actualSlot, EquipmentSlot reportedSlot,
                                Class<?> rendererClass, GeckoArmorCacheKey.SourceIdentity sourceBone,
                                ArmorRegion region, PartTransformKey partTransform,
                                GeckoArmorCacheKey.ModelState modelState) {}

    /**
     * Handle returned by openFrame; closing it restores the frame that was active before, so
     * frames can nest on one thread.
     */
    public static final class FrameScope implements AutoCloseable {
        /**
         * Frame active on this thread when the scope was opened, or null if none was.
         */
        private final Frame previous;
        /**
         * False when openFrame rejected its arguments and left the active frame untouched, so
         * closing has nothing to restore.
         */
        private final boolean installed;
        /**
         * Makes close idempotent: a second close never restores the previous frame again.
         */
        private boolean closed;

        private FrameScope(Frame previous, boolean installed) {
            this.previous = previous;
            this.installed = installed;
        }

        @Override
        public void close() {
            // An uninstalled scope only marks itself closed, because it never replaced the
            // thread's frame.
            if (closed || !installed) {
                closed = true;
                return;
            }
            closed = true;
            // Removing rather than setting null clears the thread-local entry when this was the
            // outermost frame.
            if (previous == null) ACTIVE.remove();
            else ACTIVE.set(previous);
        }
    }

    /**
     * The single part that every baked triangle index is filed under in triangulateQuad.
     */
    private static final MeshPartDefinition PART = new RuntimeArmorPart("gecko_armor");

    /**
     * Frame for the entity currently being rendered on this thread; renderIfSupported does nothing
     * without it.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    /**
     * Weak keys let an entry go once its baked model is no longer referenced; callers lock on
     * CACHE because lookup, bake and insert must happen as one step.
     */
    private static final Map<BakedGeoModel, Map<MeshCacheKey, BakedArmor>> CACHE =
        Collections.synchronizedMap(new WeakHashMap<>());

    private GeckoArmorSkinnedMeshCore() {}

    /**
     * Drops every baked mesh, so the next render of each model bakes again.
     */
    public static void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /**
     * With any null argument, no frame is installed and the returned scope closes as a no-op.
     */
    public static FrameScope openFrame(LivingEntity entity, Armature armature,
                                       HumanoidSkeletonDescriptor skeleton,
                                       PoseStack bodyPoseStack) {
        // Captured before any change so the returned scope can restore it even when no new frame
        // is installed.
        Frame previous = ACTIVE.get();
        if (entity == null || armature == null || skeleton == null || bodyPoseStack == null)
            return new FrameScope(previous, false);
        // The pose and normal matrices are copied into new JOML objects, so later changes to
        // bodyPoseStack do not move armor drawn in this frame.
        ACTIVE.set(new Frame(entity, armature, skeleton, new Matrix4f(bodyPoseStack.last().pose()),
            new Matrix3f(bodyPoseStack.last().normal())));
        return new FrameScope(previous, true);
    }

    /** Returns true when the armor part is drawn as a skinned mesh, or was already drawn in this frame. */
    public static boolean renderIfSupported(LivingEntity entity, GeoBone sourceBone, ItemStack armorStack,
                                            EquipmentSlot reportedSlot, HumanoidModel<?> armorModel,
                                            ModelPart armorPart, Vector3f fitScale,
                                            MultiBufferSource bufferSource, int packedLight,
                                            int packedOverlay, float partialTick, Platform platform) {
        // Each check below returns false so the caller can draw the armor its own way; a frame
        // opened for another entity also counts as unsupported.
        Frame frame = ACTIVE.get();
        if (frame == null || frame.entity != entity || sourceBone == null
            || armorStack == null || armorStack.isEmpty() || !(armorModel instanceof GeoArmorRenderer<?> armorRenderer)
            || armorPart == null || fitScale == null || bufferSource == null
            || !finitePositive(fitScale.x) || !finitePositive(fitScale.y) || !finitePositive(fitScale.z))
            return false;
        // Renderers that have extra render layers are left to the normal path.
        if (armorRenderer.getRenderLayers() != null && !armorRenderer.getRenderLayers().isEmpty()) return false;

        // A null slot means the stack is neither worn in an armor slot nor reported under one.
        EquipmentSlot actualSlot = actualArmorSlot(entity, armorStack, reportedSlot, platform);
        if (actualSlot == null) return false;
        // Only the six humanoid body parts are handled; any other ModelPart returns null here.
        ArmorRegion selectedRegion = regionForModelPart(armorModel, armorPart);
        if (selectedRegion == null) return false;

        RenderKey renderKey = new RenderKey(armorRenderer, armorStack.getItem(), sourceBone, selectedRegion);
        // Each renderer, item, bone and region is drawn at most once per frame; repeats count as handled.
        if (!frame.rendered.add(renderKey)) return true;

        // On failure the render key is removed again, so a later call in the same frame may try
        // this part once more instead of reporting it as drawn.
        PreparedArmor prepared = prepareArmor(platform, armorRenderer, entity, armorStack, reportedSlot, armorModel,
            armorPart, bufferSource, partialTick);
        if (prepared == null) {
            frame.rendered.remove(renderKey);
            return false;
        }
        // Includes the part's current offsets, rotations and fit scale, so a part moved by its
        // model gets a separate mesh.
        PartTransformKey partTransform = PartTransformKey.of(armorPart, fitScale);
        MeshCacheKey cacheKey = new MeshCacheKey(frame.skeleton.key(), actualSlot, reportedSlot,
            armorRenderer.getClass(), GeckoArmorCacheKey.sourceIdentity(sourceBone), selectedRegion,
            partTransform, prepared.modelState);
        // Returns a cached mesh when the key matches, otherwise bakes one; unsupported armor
        // yields null.
        BakedArmor bakedArmor = cachedArmor(prepared.bakedModel, cacheKey, armorRenderer, selectedRegion,
            frame.skeleton, fitScale, platform);
        if (bakedArmor == null || bakedArmor.mesh == null) {
            frame.rendered.remove(renderKey);
            return false;
        }

        // A fresh stack holding the frame's body pose; the baked vertices are already in skeleton
        // space, so only the body transform and the armature's pose matrices are applied.
        PoseStack armorPose = new PoseStack();
        armorPose.last().pose().set(frame.basePose);
        armorPose.last().normal().set(frame.baseNormal);
        Minecraft mc = Minecraft.getInstance();
        // Armor of an entity hidden from the local player is drawn at alpha 0.15, otherwise fully
        // opaque.
        float alpha = mc.player != null && entity.isInvisibleTo(mc.player) ? 0.15F : 1.0F;
        bakedArmor.mesh.draw(armorPose, bufferSource, prepared.renderType, packedLight, 1.0F, 1.0F, 1.0F,
            alpha, packedOverlay, frame.armature, frame.armature.getPoseMatrices());
        // Enchanted stacks get a second pass of the same mesh with the armor glint render type.
        if (armorStack.hasFoil()) {
            bakedArmor.mesh.draw(armorPose, bufferSource, RenderType.armorEntityGlint(), packedLight, 1.0F,
                1.0F, 1.0F, 1.0F, packedOverlay, frame.armature, frame.armature.getPoseMatrices());
        }
        // A third pass with the outline render type makes the armor take part in the glowing
        // outline.
        if (mc.shouldEntityAppearGlowing(entity)) {
            bakedArmor.mesh.draw(armorPose, bufferSource, RenderType.outline(prepared.texture), packedLight,
                1.0F, 1.0F, 1.0F, 1.0F, packedOverlay, frame.armature, frame.armature.getPoseMatrices());
        }
        return true;
    }

    /**
     * Wraps the platform call and adds the bone-state snapshot; any Throwable becomes null so one
     * failing model only disables skinned rendering for that part.
     */
    private static PreparedArmor prepareArmor(Platform platform, GeoArmorRenderer<?> armorRenderer,
                                              LivingEntity entity, ItemStack stack, EquipmentSlot reportedSlot,
                                              HumanoidModel<?> armorModel, ModelPart armorPart,
                                              MultiBufferSource bufferSource, float partialTick) {
        try {
            PreparedArmorBase base = platform.prepareArmor(armorRenderer, entity, stack, reportedSlot,
                armorModel, armorPart, bufferSource, partialTick);
            // Baking later walks topLevelBones, so a model without them is rejected here.
            if (base == null || base.bakedModel() == null || base.bakedModel().topLevelBones() == null) return null;
            return new PreparedArmor(base.bakedModel(), base.texture(), base.renderType(),
                armorModelState(base.bakedModel()));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Collects bone states in depth-first order, parents before children, so the same pose always
     * yields the same list.
     */
    private static GeckoArmorCacheKey.ModelState armorModelState(BakedGeoModel model) {
        List<GeckoArmorCacheKey.BoneState> states = new ArrayList<>();
        if (model != null && model.topLevelBones() != null) {
            for (GeoBone root : model.topLevelBones()) collectArmorModelState(root, states);
        }
        return GeckoArmorCacheKey.modelState(states);
    }

    /**
     * Records all bones, including hidden ones and children of bones that hide them, so toggling
     * visibility also changes the cache key.
     */
    private static void collectArmorModelState(GeoBone bone, List<GeckoArmorCacheKey.BoneState> states) {
        if (bone == null) return;
        states.add(GeckoArmorCacheKey.boneState(bone.isHidden(), bone.isHidingChildren(),
            bone.getPosX(), bone.getPosY(), bone.getPosZ(), bone.getRotX(), bone.getRotY(), bone.getRotZ(),
            bone.getScaleX(), bone.getScaleY(), bone.getScaleZ(), bone.getPivotX(), bone.getPivotY(), bone.getPivotZ()));
        if (bone.getChildBones() != null) {
            for (GeoBone child : bone.getChildBones()) collectArmorModelState(child, states);
        }
    }

    /**
     * Holds the CACHE lock through baking, so two threads never bake the same key at once;
     * unsupported results are not stored, so such armor is baked again on each later request.
     */
    private static BakedArmor cachedArmor(BakedGeoModel model, MeshCacheKey key, GeoArmorRenderer<?> renderer,
                                          ArmorRegion selectedRegion, HumanoidSkeletonDescriptor skeleton,
                                          Vector3f fitScale, Platform platform) {
        synchronized (CACHE) {
            // Each baked model gets its own map, sized by MAX_MESH_VARIANTS_PER_MODEL.
            Map<MeshCacheKey, BakedArmor> meshes = CACHE.computeIfAbsent(model, ignored ->
                new BoundedLruCache<>(MAX_MESH_VARIANTS_PER_MODEL));
            BakedArmor cached = meshes.get(key);
            if (cached != null) return cached;
            BakedArmor baked = bakeArmor(model, renderer, selectedRegion, skeleton, fitScale, platform);
            if (baked.supported) {
                meshes.put(key, baked);
                return baked;
            }
            return null;
        }
    }

    /**
     * Returns unsupported when the region bones are malformed, when any visible geometry has no
     * region, when nothing was produced for the chosen region, or when anything throws.
     */
    private static BakedArmor bakeArmor(BakedGeoModel model, GeoArmorRenderer<?> renderer,
                                        ArmorRegion selectedRegion, HumanoidSkeletonDescriptor skeleton,
                                        Vector3f fitScale, Platform platform) {
        try {
            IdentityHashMap<GeoBone, ArmorRegion> explicitRegions = new IdentityHashMap<>();
            GeoBone[] explicit = platform.regionBones(renderer);
            // Slots 6 and 7 map to the legs a second time; null entries are skipped by putRegion.
            if (explicit == null || explicit.length != 8) return BakedArmor.unsupported();
            putRegion(explicitRegions, explicit[0], ArmorRegion.HEAD);
            putRegion(explicitRegions, explicit[1], ArmorRegion.BODY);
            putRegion(explicitRegions, explicit[2], ArmorRegion.RIGHT_ARM);
            putRegion(explicitRegions, explicit[3], ArmorRegion.LEFT_ARM);
            putRegion(explicitRegions, explicit[4], ArmorRegion.RIGHT_LEG);
            putRegion(explicitRegions, explicit[5], ArmorRegion.LEFT_LEG);
            putRegion(explicitRegions, explicit[6], ArmorRegion.RIGHT_LEG);
            putRegion(explicitRegions, explicit[7], ArmorRegion.LEFT_LEG);

            List<SingleGroupVertexBuilder> vertices = new ArrayList<>();
            Map<MeshPartDefinition, IntList> indices = new LinkedHashMap<>();
            BakeState state = new BakeState();
            PoseStack stack = new PoseStack();
            // Fit scale is applied at the root, so every baked position already includes it and
            // the mesh needs no extra scaling when drawn.
            stack.scale(fitScale.x, fitScale.y, fitScale.z);
            // All regions are walked even though only selectedRegion is emitted, because
            // unclassified geometry anywhere in the model must still be found.
            for (GeoBone root : model.topLevelBones()) {
                bakeBone(root, null, selectedRegion, stack, explicitRegions, skeleton, vertices, indices, state,
                    platform.poseOperations());
            }
            // Visible geometry that cannot be assigned to any region makes the whole armor unsupported.
            if (state.selectedUnclassifiedGeometry || vertices.isEmpty()) return BakedArmor.unsupported();
            SkinnedMesh mesh = SingleGroupVertexBuilder.loadVertexInformation(vertices, indices);
            return mesh == null ? BakedArmor.unsupported() : BakedArmor.supported(mesh);
        } catch (Throwable ignored) {
            return BakedArmor.unsupported();
        }
    }

    /**
     * Recursively bakes one bone and its children; a bone's region is its explicit region if it
     * has one, else one inferred from its name, else its parent's region.
     */
    private static void bakeBone(GeoBone bone, ArmorRegion inheritedRegion, ArmorRegion selectedRegion,
                                 PoseStack stack, IdentityHashMap<GeoBone, ArmorRegion> explicitRegions,
                                 HumanoidSkeletonDescriptor skeleton,
                                 List<SingleGroupVertexBuilder> vertices,
                                 Map<MeshPartDefinition, IntList> indices, BakeState state,
                                 GeckoBindPoseOperations poseOperations) {
        if (bone == null) return;
        ArmorRegion region = explicitRegions.get(bone);
        if (region == null) region = inferRegion(bone.getName(), inheritedRegion);
        // Every pushBone is matched by the popPose at the end of this method, so siblings start
        // from their parent's transform.
        poseOperations.pushBone(stack, bone);

        // Cubes of a hidden bone are skipped, but its children are still visited unless it also
        // hides children.
        if (!bone.isHidden() && bone.getCubes() != null && !bone.getCubes().isEmpty()) {
            // Visible cubes with no region set the flag even when another region is being baked,
            // so the whole armor is rejected for every region.
            if (region == null) {
                state.selectedUnclassifiedGeometry = true;
            } else if (region == selectedRegion) {
                for (GeoCube cube : bone.getCubes())
                    bakeCube(cube, region, stack, skeleton, vertices, indices, poseOperations);
            }
        }

        // A bone that hides its children cuts off its entire subtree, so no geometry under it is
        // checked or baked.
        if (!bone.isHidingChildren() && bone.getChildBones() != null) {
            for (GeoBone child : bone.getChildBones()) {
                bakeBone(child, region, selectedRegion, stack, explicitRegions, skeleton, vertices, indices, state,
                    poseOperations);
            }
        }
        stack.popPose();
    }

    /**
     * Appends four vertices per renderable quad of the cube, each placed in skeleton space and
     * weighted to at most two joints.
     */
    private static void bakeCube(GeoCube cube, ArmorRegion region, PoseStack stack,
                                 HumanoidSkeletonDescriptor skeleton,
                                 List<SingleGroupVertexBuilder> vertices,
                                 Map<MeshPartDefinition, IntList> indices, GeckoBindPoseOperations poseOperations) {
        if (cube == null || cube.quads() == null) return;
        // Adds the cube's own transform on top of the bone's; the popPose at the end removes it
        // before the next cube.
        poseOperations.pushCube(stack, cube);
        for (GeoQuad quad : cube.quads()) {
            if (!isRenderableQuad(quad)) continue;
            // One normal is computed per quad and shared by its four vertices.
            Vector3f normal = poseOperations.transformNormal(stack, quad.normal());
            // Index of the quad's first vertex, taken before its four vertices are added, so
            // triangulateQuad can address them as first to first+3.
            int first = vertices.size();
            for (GeoVertex vertex : quad.vertices()) {
                SkeletonVec3 position = poseOperations.transformPosition(stack, new Vector3f(vertex.position()));
                // Weights are resolved from the region's owning joint and the vertex's
                // skeleton-space position; the third joint slot is always zero.
                HumanoidSkinWeightResolver.SkinWeights weights = HumanoidSkinWeightResolver.semanticWeights(
                    skeleton, semanticOwner(region), position);
                vertices.add(new SingleGroupVertexBuilder()
                    .setPosition(new Vec3f(position.x(), position.y(), position.z()))
                    .setNormal(new Vec3f(normal.x(), normal.y(), normal.z()))
                    .setTextureCoordinate(new Vec2f(vertex.texU(), vertex.texV()))
                    .setEffectiveJointIDs(new Vec3f(weights.firstJoint(), weights.secondJoint(), 0.0F))
                    .setEffectiveJointWeights(new Vec3f(weights.firstWeight(), weights.secondWeight(), 0.0F))
                    .setEffectiveJointNumber(weights.count()));
            }
            triangulateQuad(indices, first);
        }
        stack.popPose();
    }

    /**
     * Joint each region's vertices are weighted around; the body uses the chest joint and the
     * limbs use the shoulder or hip joint.
     */
    private static HumanoidJoint semanticOwner(ArmorRegion region) {
        return switch (region) {
            case HEAD -> HumanoidJoint.HEAD;
            case BODY -> HumanoidJoint.CHEST;
            case RIGHT_ARM -> HumanoidJoint.SHOULDER_RIGHT;
            case LEFT_ARM -> HumanoidJoint.SHOULDER_LEFT;
            case RIGHT_LEG -> HumanoidJoint.HIP_RIGHT;
            case LEFT_LEG -> HumanoidJoint.HIP_LEFT;
        };
    }

    /**
     * Matches parts by identity, so only the model's own fields count; the hat layer is treated as
     * head.
     */
    private static ArmorRegion regionForModelPart(HumanoidModel<?> model, ModelPart part) {
        if (part == model.head || part == model.hat) return ArmorRegion.HEAD;
        if (part == model.body) return ArmorRegion.BODY;
        if (part == model.rightArm) return ArmorRegion.RIGHT_ARM;
        if (part == model.leftArm) return ArmorRegion.LEFT_ARM;
        if (part == model.rightLeg) return ArmorRegion.RIGHT_LEG;
        if (part == model.leftLeg) return ArmorRegion.LEFT_LEG;
        return null;
    }

    /**
     * Side-specific limb names are tested before head and body, so "Left_Arm" normalizes to
     * "leftarm" and becomes LEFT_ARM; an empty or unmatched name keeps the inherited region.
     */
    private static ArmorRegion inferRegion(String rawName, ArmorRegion inherited) {
        String name = normalize(rawName);
        if (name.isEmpty()) return inherited;
        // Side detection comes first: a name with a limb word but no side marker falls through to
        // the head and body checks and then to the inherited region.
        if (isRight(name) && containsAny(name, "arm", "hand", "sleeve", "shoulder", "elbow", "wrist", "forearm"))
            return ArmorRegion.RIGHT_ARM;
        if (isLeft(name) && containsAny(name, "arm", "hand", "sleeve", "shoulder", "elbow", "wrist", "forearm"))
            return ArmorRegion.LEFT_ARM;
        if (isRight(name) && containsAny(name, "leg", "foot", "boot", "thigh", "knee", "shin", "calf"))
            return ArmorRegion.RIGHT_LEG;
        if (isLeft(name) && containsAny(name, "leg", "foot", "boot", "thigh", "knee", "shin", "calf"))
            return ArmorRegion.LEFT_LEG;
        // "Helmet_Top" normalizes to "helmettop", has no side marker, and matches "helmet", so it
        // becomes HEAD.
        if (containsAny(name, "head", "helmet", "hat", "hood", "skull", "crown")) return ArmorRegion.HEAD;
        if (containsAny(name, "body", "torso", "chest", "spine", "trunk", "robe", "coat", "shirt",
            "cape", "cloak", "mantle", "back", "waist", "belt")) return ArmorRegion.BODY;
        return inherited;
    }

    /**
     * Finds the worn slot holding this stack, checking head, chest, legs and feet in that order.
     */
    private static EquipmentSlot actualArmorSlot(LivingEntity entity, ItemStack stack,
                                                 EquipmentSlot reportedSlot, Platform platform) {
        EquipmentSlot[] armorSlots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        for (EquipmentSlot slot : armorSlots) {
            ItemStack equipped = entity.getItemBySlot(slot);
            // A slot matches when it holds the same stack instance or any stack of the same item,
            // so when one item is worn in two slots the earlier slot wins.
            if (equipped == stack || (!equipped.isEmpty() && equipped.getItem() == stack.getItem()))
                return slot;
        }
        // Not found in a worn slot: fall back to the reported slot if it is an armor slot.
        return reportedSlot != null && platform.isArmorSlot(reportedSlot) ? reportedSlot : null;
    }

    /**
     * Null bones are ignored, so the platform may leave region entries empty.
     */
    private static void putRegion(IdentityHashMap<GeoBone, ArmorRegion> regions, GeoBone bone,
                                  ArmorRegion region) {
        if (bone != null) regions.put(bone, region);
    }

    /**
     * Only quads with a normal and exactly four non-null positioned vertices are baked, because
     * triangulateQuad assumes four consecutive vertices.
     */
    private static boolean isRenderableQuad(GeoQuad quad) {
        if (quad == null || quad.normal() == null) return false;
        GeoVertex[] vertices = quad.vertices();
        if (vertices == null || vertices.length != 4) return false;
        for (GeoVertex vertex : vertices) if (vertex == null || vertex.position() == null) return false;
        return true;
    }

    // Splits a quad into the triangles (0, 1, 3) and (3, 1, 2); every corner index is added three times.
    private static void triangulateQuad(Map<MeshPartDefinition, IntList> indices, int first) {
        // Every index goes under PART, so the whole armor becomes one mesh part; for first = 8 the
        // triangles are (8, 9, 11) and (11, 9, 10).
        IntList list = indices.computeIfAbsent(PART, ignored -> new IntArrayList());
        add3(list, first);     add3(list, first + 1); add3(list, first + 3);
        add3(list, first + 3); add3(list, first + 1); add3(list, first + 2);
    }

    private static void add3(IntList list, int value) {
        list.add(value); list.add(value); list.add(value);
    }

    /**
     * False for NaN, infinities, zero, negatives and values at or below EPSILON.
     */
    private static boolean finitePositive(float value) {
        return Float.isFinite(value) && value > EPSILON;
    }

    /**
     * Expects a name already passed through normalize; besides "right" it accepts short prefixes
     * such as "rarm" and a limb word followed by the side letter, such as "armr".
     */
    private static boolean isRight(String name) {
        return name.contains("right") || name.startsWith("rarm") || name.startsWith("rhand")
            || name.startsWith("rleg") || name.startsWith("rfoot") || name.endsWith("r") && SIDE_LETTER.matcher(name).matches();
    }

    private static boolean isLeft(String name) {
        return name.contains("left") || name.startsWith("larm") || name.startsWith("lhand")
            || name.startsWith("lleg") || name.startsWith("lfoot") || name.endsWith("l") && SIDE_LETTER.matcher(name).matches();
    }

    private static boolean containsAny(String value, String... candidates) {
        for (String candidate : candidates) if (value.contains(candidate)) return true;
        return false;
    }

    /**
     * Lowercases and drops everything but ASCII letters and digits, so "Right_Arm.01" becomes
     * "rightarm01"; null becomes an empty string.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Per-thread render state shared by every renderIfSupported call between openFrame and the
     * scope's close.
     */
    private static final class Frame {
        private final LivingEntity entity;
        private final Armature armature;
        private final HumanoidSkeletonDescriptor skeleton;
        private final Matrix4f basePose;
        private final Matrix3f baseNormal;
        /**
         * Parts already drawn in this frame; filled and, on failure, cleared by renderIfSupported.
         */
        private final Set<RenderKey> rendered = new HashSet<>();

        private Frame(LivingEntity entity, Armature armature, HumanoidSkeletonDescriptor skeleton, Matrix4f basePose,
                      Matrix3f baseNormal) {
            this.entity = entity;
            this.armature = armature;
            this.skeleton = skeleton;
            this.basePose = basePose;
            this.baseNormal = baseNormal;
        }
    }

    /**
     * Identity of one drawn part within a frame, used to skip repeated draws of the same renderer,
     * item, bone and region.
     */
    private record RenderKey(GeoArmorRenderer<?> renderer, Item item, GeoBone sourceBone, ArmorRegion region) {}

    /**
     * Mutable flag shared by the whole recursive walk of one bake, set when visible geometry has
     * no region.
     */
    private static final class BakeState {
        private boolean selectedUnclassifiedGeometry;
    }

    /**
     * Mesh part carrying no render properties and an animation provider that returns null, so it
     * adds no per-part transform of its own.
     */
    private record RuntimeArmorPart(String partName) implements MeshPartDefinition {
        @Override public Mesh.RenderProperties renderProperties() { return null; }

        @Override public Supplier<OpenMatrix4f> getModelPartAnimationProvider() {
            return () -> null;
        }
    }

    /**
     * Bake result; unsupported results always carry a null mesh and are never stored in the cache.
     */
    private record BakedArmor(boolean supported, SkinnedMesh mesh) {
        private static BakedArmor supported(SkinnedMesh mesh) { return new BakedArmor(true, mesh); }

        private static BakedArmor unsupported() { return new BakedArmor(false, null); }
    }
}
