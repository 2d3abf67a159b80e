/*
 * Bakes GeckoLib armor geometry into an Epic Fight skinned mesh, weighted to humanoid joints, and
 * draws it with the current armature pose. openFrame installs a thread-local Frame holding the
 * entity, armature, skeleton and a copy of the body pose. Each renderIfSupported call during that
 * frame checks the inputs, prepares the GeckoLib renderer and looks up or bakes a mesh for one
 * armor region. Meshes are cached per baked model, keyed by skeleton, slots, renderer class,
 * source bone, region, part transform and bone states. The FrameScope returned by openFrame must
 * be closed after the armor calls, which puts the previous frame back.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nire9734.epicfightposture.compat.humanoid.retarget.HumanoidSkinWeightResolver;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidJoint;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidSkeletonDescriptor;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonKey;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.SkeletonVec3;
import dev.nire9734.epicfightposture.mixin.client.GeoArmorRendererInvoker;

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
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.MeshPartDefinition;
import yesman.epicfight.api.client.model.SingleGroupVertexBuilder;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec2f;
import yesman.epicfight.api.utils.math.Vec3f;

public final class GeckoArmorSkinnedMeshBridge
{
	/**
	 * Scale components at or below this are treated as degenerate and refused by finitePositive.
	 */
	private static final float EPSILON = 1.0E-6F;
	// A limb word and then a side letter, as "Arm_R" normalizes to.
	private static final Pattern SIDE_LETTER =
			Pattern.compile(".*(arm|hand|sleeve|shoulder|elbow|wrist|leg|foot|boot|thigh|knee|shin|calf)[rl]");
	/**
	 * Cap on how many mesh variants one baked model may hold in its per-model cache.
	 */
	private static final int MAX_MESH_VARIANTS_PER_MODEL = 128;
	/**
	 * The single mesh part that every baked triangle is indexed under, so each baked mesh has
	 * exactly one part.
	 */
	private static final MeshPartDefinition PART = new RuntimeArmorPart("gecko_armor");
	/**
	 * Per-thread active frame; renderIfSupported does nothing unless openFrame installed one for
	 * the same entity on this thread.
	 */
	private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();
	/**
	 * Keys are held weakly, so a model's mesh variants disappear once the baked model itself is no
	 * longer reachable; every access locks on the map.
	 */
	private static final Map<BakedGeoModel, Map<MeshCacheKey, BakedArmor>> CACHE =
			Collections.synchronizedMap(new WeakHashMap<>());

	private GeckoArmorSkinnedMeshBridge() {}

	public static void clearCache()
	{
		synchronized (CACHE)
		{
			CACHE.clear();
		}
	}

	/**
	 * The matrices are copied from the pose stack's top entry, so later pushes on the caller's
	 * stack do not affect the frame. A null argument installs nothing and returns a scope whose
	 * close is a no-op.
	 */
	public static FrameScope openFrame(LivingEntity entity,
			Armature armature,
			HumanoidSkeletonDescriptor skeleton,
			PoseStack bodyPoseStack)
	{
		Frame previous = ACTIVE.get();
		if (entity == null || armature == null || skeleton == null || bodyPoseStack == null)
			return new FrameScope(previous, false);

		ACTIVE.set(new Frame(
				entity,
				armature,
				skeleton,
				new Matrix4f(bodyPoseStack.m_85850_().m_252922_()),
				new Matrix3f(bodyPoseStack.m_85850_().m_252943_())));
		return new FrameScope(previous, true);
	}

	/**
	 * Returns true when the armor was drawn, or was already drawn in this frame for the same key.
	 * Returns false when nothing was drawn here: no matching frame, bad inputs, a renderer with
	 * render layers, an unknown slot or part, or a failed prepare or bake.
	 */
	public static boolean renderIfSupported(LivingEntity entity,
			GeoBone sourceBone,
			ItemStack armorStack,
			EquipmentSlot reportedSlot,
			HumanoidModel<?> armorModel,
			ModelPart armorPart,
			Vector3f fitScale,
			MultiBufferSource bufferSource,
			int packedLight,
			int packedOverlay,
			float partialTick)
	{
		Frame frame = ACTIVE.get();
		if (frame == null ||
				frame.entity != entity ||
				sourceBone == null ||
				armorStack == null ||
				armorStack.m_41619_() ||
				!(armorModel instanceof GeoArmorRenderer<?> armorRenderer) ||
				armorPart == null ||
				fitScale == null ||
				bufferSource == null ||
				!finitePositive(fitScale.x()) ||
				!finitePositive(fitScale.y()) ||
				!finitePositive(fitScale.z()))
		{
			return false;
		}

		// Any non-empty layer list makes the call bail out before anything is prepared.
		List<?> renderLayers = armorRenderer.getRenderLayers();
		if (renderLayers != null && !renderLayers.isEmpty())
			return false;

		EquipmentSlot actualSlot = actualArmorSlot(entity, armorStack, reportedSlot);
		if (actualSlot == null)
			return false;

		ArmorRegion selectedRegion = regionForModelPart(armorModel, armorPart);
		if (selectedRegion == null)
			return false;

		RenderKey renderKey = new RenderKey(armorRenderer, armorStack.m_41720_(), sourceBone, selectedRegion);
		// A repeat of the same renderer, item, source bone and region within a frame reports
		// success without drawing twice.
		if (!frame.rendered.add(renderKey))
			return true;

		PreparedArmor prepared = prepareArmor(armorRenderer, entity, armorStack, reportedSlot, armorModel, armorPart, bufferSource, partialTick);
		if (prepared == null)
		{
			// The key is removed on failure so a later call in the same frame can try again.
			frame.rendered.remove(renderKey);
			return false;
		}

		PartTransformKey partTransform = PartTransformKey.of(armorPart, fitScale);
		// The bone states from prepareArmor are part of the key, so a change in bone transforms or
		// visibility selects a different cached mesh.
		MeshCacheKey cacheKey = new MeshCacheKey(
				frame.skeleton.key(),
				actualSlot,
				reportedSlot,
				armorRenderer.getClass(),
				GeckoArmorCacheKey.sourceIdentity(sourceBone),
				selectedRegion,
				partTransform,
				prepared.modelState());
		BakedArmor bakedArmor = cachedArmor(prepared.bakedModel(), cacheKey, armorRenderer, selectedRegion, frame.skeleton, fitScale);
		if (bakedArmor == null || bakedArmor.mesh == null)
		{
			frame.rendered.remove(renderKey);
			return false;
		}

		// A fresh stack seeded with the frame's captured body matrices, so the mesh is placed
		// relative to the pose at openFrame rather than the caller's current stack.
		PoseStack armorPose = new PoseStack();
		armorPose.m_85850_().m_252922_().set(frame.basePose);
		armorPose.m_85850_().m_252943_().set(frame.baseNormal);

		Minecraft mc = Minecraft.m_91087_();
		// Alpha drops to 0.15 when the check against the local player passes; with no local player
		// it stays 1.0.
		float alpha = (mc.f_91074_ != null && entity.m_20177_(mc.f_91074_)) ? 0.15F : 1.0F;
		bakedArmor.mesh.draw(armorPose, bufferSource, prepared.renderType(), packedLight, 1.0F, 1.0F, 1.0F, alpha, packedOverlay, frame.armature, frame.armature.getPoseMatrices());

		// Extra passes reuse the same mesh and armature pose, with only the render type and alpha
		// changing.
		if (armorStack.m_41790_())
			bakedArmor.mesh.draw(armorPose, bufferSource, RenderType.m_110484_(), packedLight, 1.0F, 1.0F, 1.0F, 1.0F, packedOverlay, frame.armature, frame.armature.getPoseMatrices());

		if (mc.m_91314_(entity))
			bakedArmor.mesh.draw(armorPose, bufferSource, RenderType.m_110491_(prepared.texture()), packedLight, 1.0F, 1.0F, 1.0F, 1.0F, packedOverlay, frame.armature, frame.armature.getPoseMatrices());

		return true;
	}

	// ── Armor preparation ──

	@SuppressWarnings("unchecked")
	private static PreparedArmor prepareArmor(GeoArmorRenderer<?> armorRenderer,
			LivingEntity entity,
			ItemStack stack,
			EquipmentSlot reportedSlot,
			HumanoidModel<?> armorModel,
			ModelPart armorPart,
			MultiBufferSource bufferSource,
			float partialTick)
	{
		// Any throwable during preparation yields null, which the caller turns into a false
		// return.
		try
		{
			GeoArmorRenderer rawRenderer = armorRenderer;
			rawRenderer.prepForRender(entity, stack, reportedSlot, armorModel);

			GeoAnimatable armorAnimatable = (GeoAnimatable) rawRenderer.getAnimatable();
			GeoModel rawModel = rawRenderer.getGeoModel();
			GeoRenderer rawGeoRenderer = rawRenderer;
			ResourceLocation modelLocation = rawModel.getModelResource(armorAnimatable, rawGeoRenderer);
			BakedGeoModel bakedModel = rawModel.getBakedModel(modelLocation);
			if (bakedModel == null || bakedModel.topLevelBones() == null)
				return null;

			if (!(armorRenderer instanceof GeoArmorRendererInvoker invoker))
				return null;

			// Bones are reset to their initial transforms before the renderer's base-model steps
			// run, so the captured state starts from the same point on every call.
			GeckoBindPoseTransforms.resetToInitial(bakedModel);
			invoker.efpi$applyBaseModel(armorModel);
			invoker.efpi$grabRelevantBones(bakedModel);
			invoker.efpi$applyBaseTransformations(armorModel);
			// Visibility is applied for the requested part before the model state is captured, so
			// hidden bones are reflected in the cache key.
			armorRenderer.applyBoneVisibilityByPart(reportedSlot, armorPart, armorModel);

			ResourceLocation texture = rawGeoRenderer.getTextureLocation(armorAnimatable);
			RenderType renderType = rawGeoRenderer.getRenderType(armorAnimatable, texture, bufferSource, partialTick);
			// Falls back to a render type built from the texture when the renderer gives none.
			if (renderType == null)
				renderType = RenderType.m_110431_(texture);

			return new PreparedArmor(bakedModel, texture, renderType, armorModelState(bakedModel));
		} catch (Throwable ignored)
		{
			return null;
		}
	}

	/**
	 * Flattens every bone depth-first, in top-level then child order, into a list of visibility,
	 * position, rotation, scale and pivot values; a missing model gives an empty list.
	 */
	private static GeckoArmorCacheKey.ModelState armorModelState(BakedGeoModel model)
	{
		List<GeckoArmorCacheKey.BoneState> states = new ArrayList<>();
		if (model == null || model.topLevelBones() == null)
			return GeckoArmorCacheKey.modelState(states);

		for (GeoBone root : model.topLevelBones())
			collectArmorModelState(root, states);

		return GeckoArmorCacheKey.modelState(states);
	}

	private static void collectArmorModelState(GeoBone bone, List<GeckoArmorCacheKey.BoneState> states)
	{
		if (bone == null)
			return;

		states.add(GeckoArmorCacheKey.boneState(
				bone.isHidden(),
				bone.isHidingChildren(),
				bone.getPosX(),
				bone.getPosY(),
				bone.getPosZ(),
				bone.getRotX(),
				bone.getRotY(),
				bone.getRotZ(),
				bone.getScaleX(),
				bone.getScaleY(),
				bone.getScaleZ(),
				bone.getPivotX(),
				bone.getPivotY(),
				bone.getPivotZ()));

		if (bone.getChildBones() != null)
		{
			for (GeoBone child : bone.getChildBones())
				collectArmorModelState(child, states);
		}
	}

	// ── Mesh baking (synchronized LRU) ──

	private static BakedArmor cachedArmor(BakedGeoModel model,
			MeshCacheKey key,
			GeoArmorRenderer<?> renderer,
			ArmorRegion selectedRegion,
			HumanoidSkeletonDescriptor skeleton,
			Vector3f fitScale)
	{
		// Lookup and bake run under the same lock, so two threads cannot bake the same key at
		// once.
		synchronized (CACHE)
		{
			Map<MeshCacheKey, BakedArmor> meshes = CACHE.computeIfAbsent(model,
					ignored -> new BoundedLruCache<>(MAX_MESH_VARIANTS_PER_MODEL));
			BakedArmor cached = meshes.get(key);
			if (cached != null)
				return cached;

			BakedArmor baked = bakeArmor(model, renderer, selectedRegion, skeleton, fitScale);
			// Unsupported results are not stored, so a model that cannot be baked is baked again
			// on every call.
			if (!baked.supported)
				return null;

			meshes.put(key, baked);
			return baked;
		}
	}

	private static BakedArmor bakeArmor(BakedGeoModel model,
			GeoArmorRenderer<?> renderer,
			ArmorRegion selectedRegion,
			HumanoidSkeletonDescriptor skeleton,
			Vector3f fitScale)
	{
		try
		{
			// Bones the renderer names directly take priority over name inference; identity
			// matching keeps two bones with equal values distinct.
			IdentityHashMap<GeoBone, ArmorRegion> explicitRegions = new IdentityHashMap<>();
			putRegion(explicitRegions, renderer.getHeadBone(), ArmorRegion.HEAD);
			putRegion(explicitRegions, renderer.getBodyBone(), ArmorRegion.BODY);
			putRegion(explicitRegions, renderer.getRightArmBone(), ArmorRegion.RIGHT_ARM);
			putRegion(explicitRegions, renderer.getLeftArmBone(), ArmorRegion.LEFT_ARM);
			putRegion(explicitRegions, renderer.getRightLegBone(), ArmorRegion.RIGHT_LEG);
			putRegion(explicitRegions, renderer.getLeftLegBone(), ArmorRegion.LEFT_LEG);
			// Boot bones share the leg regions, so a FEET piece bakes into the same region as the
			// leg it sits on.
			putRegion(explicitRegions, renderer.getRightBootBone(), ArmorRegion.RIGHT_LEG);
			putRegion(explicitRegions, renderer.getLeftBootBone(), ArmorRegion.LEFT_LEG);

			List<SingleGroupVertexBuilder> vertices = new ArrayList<>();
			Map<MeshPartDefinition, IntList> indices = new LinkedHashMap<>();
			BakeState state = new BakeState();
			PoseStack stack = new PoseStack();
			// The fit scale is applied once at the root, so every baked position is scaled by it.
			stack.m_85841_(fitScale.x(), fitScale.y(), fitScale.z());

			for (GeoBone root : model.topLevelBones())
				bakeBone(root, null, selectedRegion, stack, explicitRegions, skeleton, vertices, indices, state);

			// Visible geometry whose region cannot be determined makes the whole model unsupported
			// rather than dropping it.
			if (state.selectedUnclassifiedGeometry || vertices.isEmpty())
				return BakedArmor.unsupported();

			SkinnedMesh mesh = SingleGroupVertexBuilder.loadVertexInformation(vertices, indices);
			return mesh == null ? BakedArmor.unsupported() : BakedArmor.supported(mesh);
		} catch (Throwable ignored)
		{
			return BakedArmor.unsupported();
		}
	}

	/**
	 * Walks the bone tree, pushing each bone's transform before its cubes and children and popping
	 * it afterwards. Cubes are baked only in the selected region, but children are still visited
	 * so nested bones of that region are reached.
	 */
	private static void bakeBone(GeoBone bone,
			ArmorRegion inheritedRegion,
			ArmorRegion selectedRegion,
			PoseStack stack,
			IdentityHashMap<GeoBone, ArmorRegion> explicitRegions,
			HumanoidSkeletonDescriptor skeleton,
			List<SingleGroupVertexBuilder> vertices,
			Map<MeshPartDefinition, IntList> indices,
			BakeState state)
	{
		if (bone == null)
			return;

		// Region comes from the explicit map, then from the bone name, then from the parent's
		// region passed down.
		ArmorRegion region = explicitRegions.get(bone);
		if (region == null)
			region = inferRegion(bone.getName(), inheritedRegion);
		GeckoBindPoseTransforms.pushBone(stack, bone);

		// A hidden bone skips its own cubes but its children are still visited unless it also
		// hides children.
		if (!bone.isHidden() && bone.getCubes() != null && !bone.getCubes().isEmpty())
		{
			if (region == null)
				state.selectedUnclassifiedGeometry = true;
			else if (region == selectedRegion)
			{
				for (GeoCube cube : bone.getCubes())
					bakeCube(cube, region, stack, skeleton, vertices, indices);
			}
		}

		if (!bone.isHidingChildren() && bone.getChildBones() != null)
		{
			for (GeoBone child : bone.getChildBones())
				bakeBone(child, region, selectedRegion, stack, explicitRegions, skeleton, vertices, indices, state);
		}

		stack.m_85849_();
	}

	/**
	 * Each cube pushes its own transform, emits four vertices per renderable quad, then pops.
	 * Every vertex is weighted against the region's owning joint using its baked position; the
	 * third joint slot stays zero.
	 */
	private static void bakeCube(GeoCube cube,
			ArmorRegion region,
			PoseStack stack,
			HumanoidSkeletonDescriptor skeleton,
			List<SingleGroupVertexBuilder> vertices,
			Map<MeshPartDefinition, IntList> indices)
	{
		if (cube == null || cube.quads() == null)
			return;

		GeckoBindPoseTransforms.pushCube(stack, cube);

		for (GeoQuad quad : cube.quads())
		{
			if (!isRenderableQuad(quad))
				continue;

			Vector3f normal = GeckoBindPoseTransforms.transformNormal(stack, quad.normal());
			// Index of this quad's first vertex, captured before its four vertices are appended,
			// for triangulateQuad.
			int first = vertices.size();
			for (GeoVertex vertex : quad.vertices())
			{
				SkeletonVec3 position = GeckoBindPoseTransforms.transformPosition(stack, new Vector3f(vertex.position()));
				HumanoidSkinWeightResolver.SkinWeights weights =
						HumanoidSkinWeightResolver.semanticWeights(skeleton, semanticOwner(region), position);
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

		stack.m_85849_();
	}

	/**
	 * Maps each of the six regions to the joint used as the owner for skin weighting.
	 */
	private static HumanoidJoint semanticOwner(ArmorRegion region)
	{
		return switch (region)
		{
		case HEAD -> HumanoidJoint.HEAD;
		case BODY -> HumanoidJoint.CHEST;
		case RIGHT_ARM -> HumanoidJoint.SHOULDER_RIGHT;
		case LEFT_ARM -> HumanoidJoint.SHOULDER_LEFT;
		case RIGHT_LEG -> HumanoidJoint.HIP_RIGHT;
		case LEFT_LEG -> HumanoidJoint.HIP_LEFT;
		};
	}

	// ── Region helpers ──

	private static ArmorRegion regionForModelPart(HumanoidModel<?> model, ModelPart part)
	{
		if (part == model.f_102808_ || part == model.f_102809_)
			return ArmorRegion.HEAD;
		if (part == model.f_102810_)
			return ArmorRegion.BODY;
		if (part == model.f_102811_)
			return ArmorRegion.RIGHT_ARM;
		if (part == model.f_102812_)
			return ArmorRegion.LEFT_ARM;
		if (part == model.f_102813_)
			return ArmorRegion.RIGHT_LEG;
		if (part == model.f_102814_)
			return ArmorRegion.LEFT_LEG;
		return null;
	}

	/**
	 * Example: "Right_Shoulder_Pad" normalizes to "rightshoulderpad", which contains "right" and
	 * "shoulder", giving RIGHT_ARM. "ArmorR" normalizes to "armorr"; no limb word comes right
	 * before the final letter and it has no side word, so it falls through to the head and body
	 * lists and then returns the inherited region.
	 */
	private static ArmorRegion inferRegion(String rawName, ArmorRegion inherited)
	{
		String name = normalize(rawName);
		if (name.isEmpty())
			return inherited;

		// The side checks come before the head and body checks, so a name like "rightshoulderpad"
		// resolves to an arm. isRight and isLeft also match a limb word followed by the side letter,
		// such as "armr", but not a name like "leftshoulder" that merely ends in "r".
		if (isRight(name) && containsAny(name, "arm", "hand", "sleeve", "shoulder", "elbow", "wrist", "forearm"))
			return ArmorRegion.RIGHT_ARM;
		if (isLeft(name) && containsAny(name, "arm", "hand", "sleeve", "shoulder", "elbow", "wrist", "forearm"))
			return ArmorRegion.LEFT_ARM;
		if (isRight(name) && containsAny(name, "leg", "foot", "boot", "thigh", "knee", "shin", "calf"))
			return ArmorRegion.RIGHT_LEG;
		if (isLeft(name) && containsAny(name, "leg", "foot", "boot", "thigh", "knee", "shin", "calf"))
			return ArmorRegion.LEFT_LEG;
		if (containsAny(name, "head", "helmet", "hat", "hood", "skull", "crown"))
			return ArmorRegion.HEAD;
		if (containsAny(name, "body", "torso", "chest", "spine", "trunk", "robe", "coat", "shirt", "cape", "cloak", "mantle", "back", "waist", "belt"))
			return ArmorRegion.BODY;
		return inherited;
	}

	/**
	 * Scans HEAD, CHEST, LEGS, FEET in that order and returns the first slot holding the same
	 * stack instance or a non-empty stack of the same item. Otherwise it keeps the reported slot
	 * only when that is an armor-type slot, else returns null.
	 */
	private static EquipmentSlot actualArmorSlot(LivingEntity entity, ItemStack stack, EquipmentSlot reportedSlot)
	{
		EquipmentSlot[] armorSlots = {
				EquipmentSlot.HEAD,
				EquipmentSlot.CHEST,
				EquipmentSlot.LEGS,
				EquipmentSlot.FEET
		};
		for (EquipmentSlot slot : armorSlots)
		{
			ItemStack equipped = entity.m_6844_(slot);
			if (equipped == stack || !equipped.m_41619_() && equipped.m_41720_() == stack.m_41720_())
				return slot;
		}

		return reportedSlot != null && reportedSlot.m_20743_() == EquipmentSlot.Type.ARMOR ? reportedSlot : null;
	}

	private static void putRegion(IdentityHashMap<GeoBone, ArmorRegion> regions, GeoBone bone, ArmorRegion region)
	{
		if (bone != null)
			regions.put(bone, region);
	}

	// ── Geometry helpers ──

	private static boolean isRenderableQuad(GeoQuad quad)
	{
		if (quad == null || quad.normal() == null)
			return false;

		GeoVertex[] vertices = quad.vertices();
		if (vertices == null || vertices.length != 4)
			return false;

		for (GeoVertex vertex : vertices)
		{
			if (vertex == null || vertex.position() == null)
				return false;
		}

		return true;
	}

	/**
	 * Splits the quad into two triangles, (first, first+1, first+3) and (first+3, first+1,
	 * first+2); for first = 8 that is (8, 9, 11) and (11, 9, 10).
	 */
	private static void triangulateQuad(Map<MeshPartDefinition, IntList> indices, int first)
	{
		IntList list = indices.computeIfAbsent(PART, ignored -> new IntArrayList());
		add3(list, first);
		add3(list, first + 1);
		add3(list, first + 3);
		add3(list, first + 3);
		add3(list, first + 1);
		add3(list, first + 2);
	}

	/**
	 * Each corner index is written three times in a row.
	 */
	private static void add3(IntList list, int value)
	{
		list.add(value);
		list.add(value);
		list.add(value);
	}

	/**
	 * Rejects NaN, infinities, zero, negatives and anything up to 1.0E-6.
	 */
	private static boolean finitePositive(float value)
	{
		return Float.isFinite(value) && value > EPSILON;
	}

	/**
	 * A name counts as right-sided if it contains "right", starts with one of four short prefixes,
	 * or ends in "r" with a limb word directly before it.
	 */
	private static boolean isRight(String name)
	{
		return name.contains("right") ||
				name.startsWith("rarm") ||
				name.startsWith("rhand") ||
				name.startsWith("rleg") ||
				name.startsWith("rfoot") ||
				name.endsWith("r") && SIDE_LETTER.matcher(name).matches();
	}

	private static boolean isLeft(String name)
	{
		return name.contains("left") ||
				name.startsWith("larm") ||
				name.startsWith("lhand") ||
				name.startsWith("lleg") ||
				name.startsWith("lfoot") ||
				name.endsWith("l") && SIDE_LETTER.matcher(name).matches();
	}

	private static boolean containsAny(String value, String... candidates)
	{
		for (String candidate : candidates)
		{
			if (value.contains(candidate))
				return true;
		}
		return false;
	}

	/**
	 * Lowercases with the root locale and strips everything but ASCII letters and digits, so
	 * "Arm_R" becomes "armr"; null becomes the empty string.
	 */
	private static String normalize(String value)
	{
		if (value == null)
			return "";
		return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	// ── Inner records / enums ──

	private enum ArmorRegion
	{
		HEAD,
		BODY,
		RIGHT_ARM,
		LEFT_ARM,
		RIGHT_LEG,
		LEFT_LEG
	}

	/**
	 * Per-frame snapshot built by openFrame; the rendered set limits duplicate suppression to a
	 * single frame.
	 */
	private static final class Frame
	{
		private final LivingEntity entity;
		private final Armature armature;
		private final HumanoidSkeletonDescriptor skeleton;
		private final Matrix4f basePose;
		private final Matrix3f baseNormal;
		private final Set<RenderKey> rendered = new HashSet<>();

		private Frame(LivingEntity entity, Armature armature, HumanoidSkeletonDescriptor skeleton, Matrix4f basePose, Matrix3f baseNormal)
		{
			this.entity = entity;
			this.armature = armature;
			this.skeleton = skeleton;
			this.basePose = basePose;
			this.baseNormal = baseNormal;
		}
	}

	/**
	 * Set when a visible cube is found with no resolvable region; bakeArmor then reports the model
	 * as unsupported.
	 */
	private static final class BakeState
	{
		private boolean selectedUnclassifiedGeometry;
	}

	private record PreparedArmor(BakedGeoModel bakedModel, ResourceLocation texture, RenderType renderType, GeckoArmorCacheKey.ModelState modelState) {}

	private record MeshCacheKey(SkeletonKey skeletonKey,
			EquipmentSlot actualSlot,
			EquipmentSlot reportedSlot,
			Class<?> rendererClass,
			GeckoArmorCacheKey.SourceIdentity sourceBone,
			ArmorRegion region,
			PartTransformKey partTransform,
			GeckoArmorCacheKey.ModelState modelState) {}

	/**
	 * Floats are stored as their bit patterns, so matching needs exact bit equality: 0.0 and -0.0
	 * give different keys, while every NaN maps to the same bits.
	 */
	private record PartTransformKey(int x,
			int y,
			int z,
			int xRot,
			int yRot,
			int zRot,
			int scaleX,
			int scaleY,
			int scaleZ)
	{
		private static PartTransformKey of(ModelPart part, Vector3f fitScale)
		{
			return new PartTransformKey(
					Float.floatToIntBits(part.f_104200_),
					Float.floatToIntBits(part.f_104201_),
					Float.floatToIntBits(part.f_104202_),
					Float.floatToIntBits(part.f_104203_),
					Float.floatToIntBits(part.f_104204_),
					Float.floatToIntBits(part.f_104205_),
					Float.floatToIntBits(fitScale.x()),
					Float.floatToIntBits(fitScale.y()),
					Float.floatToIntBits(fitScale.z()));
		}
	}

	private record RenderKey(GeoArmorRenderer<?> renderer, Item item, GeoBone sourceBone, ArmorRegion region) {}

	private record BakedArmor(boolean supported, SkinnedMesh mesh)
	{
		private static BakedArmor supported(SkinnedMesh mesh)
		{
			return new BakedArmor(true, mesh);
		}

		private static BakedArmor unsupported()
		{
			return new BakedArmor(false, null);
		}
	}

	/**
	 * Both members return empty values: the render properties are null and the provider supplies a
	 * null matrix.
	 */
	private record RuntimeArmorPart(String partName) implements MeshPartDefinition
	{
		@Override
		public Mesh.RenderProperties renderProperties()
		{
			return null;
		}

		@Override
		public Supplier<OpenMatrix4f> getModelPartAnimationProvider()
		{
			return () -> null;
		}
	}

	/**
	 * Restores whatever frame was active before openFrame, so nested frames unwind in order.
	 */
	public static final class FrameScope implements AutoCloseable
	{
		private final Frame previous;
		private final boolean installed;
		private boolean closed;

		private FrameScope(Frame previous, boolean installed)
		{
			this.previous = previous;
			this.installed = installed;
		}

		@Override
		public void close()
		{
			// Closing twice, or closing a scope that installed nothing, leaves the thread-local
			// untouched.
			if (closed || !installed)
			{
				closed = true;
				return;
			}

			closed = true;
			// With no earlier frame the thread-local is removed rather than set to null.
			if (previous == null)
				ACTIVE.remove();
			else
				ACTIVE.set(previous);
		}
	}
}
