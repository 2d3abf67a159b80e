/* J29 (GeckoLib): with GeckoLib loaded its backend rigs a humanoid of bones and draws it while broken, replays bone layers at their joints, skins a worn Gecko chestplate around the body during the replay only, and arms the cape's chest matrix once. */
package dev.nire9734.epicfightposture.neoforge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.nire9734.epicfightposture.Arena;
import dev.nire9734.epicfightposture.GeckoModels;
import dev.nire9734.epicfightposture.GeckoModels.ArmourItem;
import dev.nire9734.epicfightposture.GeckoModels.GeckoMob;
import dev.nire9734.epicfightposture.Models;
import dev.nire9734.epicfightposture.client.ClientPostureStore;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeLightweightHumanoidPatch;
import dev.nire9734.epicfightposture.neoforge.compat.models.NeoForgeGeckoPostRenderMatrixOverride;
import io.redspace.ironsspellbooks.entity.mobs.HumanoidRenderer;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer;
import software.bernie.geckolib.util.RenderUtil;
import yesman.epicfight.api.animation.JointTransform;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.renderer.RenderEngine;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;

/**
 * Exercises the GeckoLib backend of the rigged renderer. Setup reloads once before GeckoLib is in
 * the mod list and keeps that coverage report, then registers GeckoLib. Each test reloads and
 * renders a broken knight through Epic Fight's RenderEngine. A recording GeoRenderLayer copies the
 * pose each bone's layer receives into the shared replayed map, so tests can compare where layers
 * land before and after the armature moves. Buffers are kept per RenderType, so vertices can be
 * selected by texture path. After all tests, the other test class's renderers are reloaded.
 */
class GeckoRenderingTest {
    static final EntityType<Mob> GECKO_KNIGHT = Models.type("gecko_knight");
    static final EntityType<Mob> GECKO_BLOB = Models.type("gecko_blob");
    static final BakedGeoModel KNIGHT = GeckoModels.humanoid();
    /**
     * Filled by the recording layer, keyed by bone name and overwritten on each replay. It is
     * static so the layer built inside the renderer factory can reach it.
     */
    static final Map<String, Matrix4f> replayed = new HashMap<>();
    /**
     * The armour layer of the newest knight renderer, kept so a test can call it outside a rigged
     * render.
     */
    static ItemArmorGeoLayer<GeckoMob> armourLayer;
    static String reportWithoutGeckoLib;
    private final Map<RenderType, BufferBuilder> buffers = new HashMap<>();
    /**
     * Creates one BufferBuilder per render type on first use and reuses it, so vertices from every
     * draw of that type pile up until buffers is cleared.
     */
    private final MultiBufferSource source = type -> buffers.computeIfAbsent(type, ignored -> new BufferBuilder());
    private final Level client = new Level(true);

    /** A knight drawn by Iron's cape renderer with a recording layer and GeckoLib's armour layer. */
    static HumanoidRenderer<GeckoMob> knightRenderer(EntityRendererProvider.Context context) {
        HumanoidRenderer<GeckoMob> renderer = new HumanoidRenderer<>(context, GeckoModels.model(KNIGHT, "gecko_knight"));
        GeoArmorRenderer<ArmourItem> chestplate = new GeoArmorRenderer<>(GeckoModels.model(GeckoModels.chestplate(), "gecko_chestplate"));
        renderer.addRenderLayer(new GeoRenderLayer<>(renderer) {
            @Override public void renderForBone(PoseStack poseStack, GeckoMob mob, GeoBone bone, RenderType type, MultiBufferSource buffers,
                                                VertexConsumer buffer, float partialTick, int light, int overlay) {
                // The matrix is copied because the stack's top entry keeps changing as rendering
                // goes on.
                replayed.put(bone.getName(), new Matrix4f(poseStack.last().pose()));
            }
        });
        armourLayer = new ItemArmorGeoLayer<>(renderer) {
            @Override protected ItemStack getArmorItemForBone(GeoBone bone, GeckoMob mob) {
                // Only the body bone gets the chest item; every other bone gets null, so the
                // chestplate is drawn around the body alone.
                return bone.getName().equals("body") ? mob.getItemBySlot(EquipmentSlot.CHEST) : null;
            }
            // Every item, in every slot, uses the same chestplate GeoArmorRenderer.
            @Override protected HumanoidModel<?> getModelForItem(GeoBone bone, EquipmentSlot slot, ItemStack stack, GeckoMob mob) { return chestplate; }
        };
        renderer.addRenderLayer(armourLayer);
        return renderer;
    }

    static EntityRendererProvider.Context reload() {
        Arena.game();
        EntityRendererProvider.Context context = new EntityRenderDispatcher().onResourceManagerReload(Map.of(
                GECKO_KNIGHT, (EntityRendererProvider<GeckoMob>) GeckoRenderingTest::knightRenderer,
                GECKO_BLOB, (EntityRendererProvider<GeckoMob>) ctx -> new GeoEntityRenderer<>(ctx, GeckoModels.model(GeckoModels.blob(), "gecko_blob"))));
        // RenderEngine runs after the dispatcher has built both renderers, so it inspects those
        // new instances. The coverage report the tests read reflects this reload.
        RenderEngine.reloadRenderers(context);
        return context;
    }

    static String report() throws IOException {
        return Files.readString(FMLPaths.CONFIGDIR.get().resolve("epicfight_posture_integration/posture-coverage.json"));
    }

    @BeforeAll
    static void reloadWithoutGeckoLibThenLoadIt() throws IOException {
        reload();
        reportWithoutGeckoLib = report();
        // Added after the first reload, so the report from that reload shows the knight rejected
        // on renderer type, and later reloads see GeckoLib.
        ModList.get().add(new ModContainer("geckolib", "4.5.0", BusBuilder.builder().build()));
    }

    /** The other tests' mobs (Bogged among them) are patched as their reload verified them. */
    @AfterAll
    static void restoreTheOtherRenderers() {
        RendererRegistrationTest.reload();
    }

    @SuppressWarnings("unchecked")
    private static HumanoidRenderer<GeckoMob> renderer(EntityRendererProvider.Context context) {
        // The cast holds because the dispatcher built this renderer with knightRenderer.
        return (HumanoidRenderer<GeckoMob>) context.getEntityRenderDispatcher().getRenderer(GECKO_KNIGHT);
    }

    private GeckoMob brokenKnight() {
        GeckoMob knight = new GeckoMob(GECKO_KNIGHT, client);
        client.addFreshEntity(knight);
        // This update makes the knight broken, which sends renderEntity down the rigged path
        // instead of returning false.
        ClientPostureStore.update(knight.getId(), knight.getUUID(), 0, 3, true);
        return knight;
    }

    private static GeoBone bone(String name) {
        // Searches only the direct children of the first top-level bone, which is where this
        // humanoid model keeps its limbs. A missing name fails the test through orElseThrow.
        return KNIGHT.topLevelBones().get(0).getChildBones().stream().filter(bone -> bone.getName().equals(name)).findFirst().orElseThrow();
    }

    private List<BufferBuilder.Vertex> drawn(String texture) {
        // Selects buffers by texture path alone, so the knight's draws and the chestplate's draws
        // can be separated whatever their render type.
        return buffers.entrySet().stream().filter(entry -> entry.getKey().texture().getPath().equals("textures/entity/" + texture + ".png"))
                .flatMap(entry -> entry.getValue().vertices().stream()).toList();
    }

    @Test
    void geckoHumanoidIsVerifiedBakedAndDrawnWhileBrokenAndABlobIsRejected() throws IOException {
        assertTrue(reportWithoutGeckoLib.contains("\"othermod:gecko_knight\": \"rejected:renderer_type\""), "without GeckoLib its backend is not asked");
        EntityRendererProvider.Context context = reload();
        String report = report();
        assertTrue(report.contains("\"othermod:gecko_knight\": \"verified:geckolib\""), report);
        assertTrue(report.contains("\"othermod:gecko_blob\": \"rejected:backend_model_not_supported\""), report);
        // This cast holds only after a reload that verified the knight for the GeckoLib backend.
        SkinnedMesh mesh = ((NeoForgeRiggedSpecialRenderer) RenderEngine.getRenderer(GECKO_KNIGHT)).getDefaultMesh().get();
        // At least six distinct first joints means the head, body, both arms and both legs are
        // weighted apart.
        assertTrue(mesh.vertices().stream().map(vertex -> vertex.joints()[0]).distinct().count() >= 6, "head, body, arms and legs weighted apart");
        assertTrue(RenderEngine.renderEntity(brokenKnight(), renderer(context), source, new PoseStack(), 15, 0));
        assertFalse(drawn("gecko_knight").isEmpty(), "the baked mesh is drawn");
    }

    @Test
    void boneLayersFollowTheirJointsAndAWornChestplateIsSkinnedOnlyDuringTheReplay() {
        EntityRendererProvider.Context context = reload();
        HumanoidRenderer<GeckoMob> renderer = renderer(context);
        GeckoMob knight = brokenKnight();
        knight.setItemSlot(EquipmentSlot.CHEST, new ItemStack(new ArmourItem()));
        assertTrue(RenderEngine.renderEntity(knight, renderer, source, new PoseStack(), 15, 0));
        // 2 × 6 × 6 = 72 vertices: two boxes, six faces each, and each face split into two
        // triangles of three vertices.
        assertEquals(2 * 6 * 6, drawn("gecko_chestplate").size(), "the body's box and its chest plate skinned: two triangles a face");
        for (BufferBuilder.Vertex vertex : drawn("gecko_chestplate")) {
            assertTrue(Math.abs(vertex.x) < 0.3F && vertex.y > 0.7F && vertex.y < 1.55F && Math.abs(vertex.z) < 0.2F,
                    "worn around the body's box (x ±0.25, y 0.75..1.5, z ±0.125), not at " + vertex.x + ", " + vertex.y + ", " + vertex.z);
        }
        // Cleared so the next count covers only the direct layer call.
        buffers.clear();
        RenderType type = RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("othermod", "textures/entity/gecko_knight.png"));
        // Called directly, outside any replay, the layer draws through GeckoLib: 2 × 6 × 4 = 48
        // vertices, the same two boxes drawn as quads.
        armourLayer.renderForBone(new PoseStack(), knight, bone("body"), type, source, source.getBuffer(type), 0, 15, 0);
        assertEquals(2 * 6 * 4, drawn("gecko_chestplate").size(), "outside the replay GeckoLib draws its own quads");

        @SuppressWarnings("unchecked")
        NeoForgeLightweightHumanoidPatch<LivingEntity> patch = EpicFightCapabilities.getEntityPatch(knight, NeoForgeLightweightHumanoidPatch.class);
        @SuppressWarnings("unchecked")
        EntityRenderer<LivingEntity> living = (EntityRenderer<LivingEntity>) (EntityRenderer<?>) renderer;
        // The skeleton prepared by inspection is what renderGeckoAttachments replays the layers
        // against.
        var skeleton = NeoForgeOptionalBackendBridge.inspectWithReason(GECKO_KNIGHT, renderer).prepared().skeleton();
        Armature armature = patch.getArmature();
        int head = armature.searchJointByName("Head").getId();
        // An empty Pose gives the rest matrices, and the head joint's rest matrix is exported for
        // the comparison below.
        armature.setPose(new Pose());
        Matrix4f rest = OpenMatrix4f.exportToMojangMatrix(armature.getPoseMatrices()[head]);
        NeoForgeOptionalBackendBridge.renderGeckoAttachments(knight, patch, living, source, new PoseStack(), 15, 0, 0, skeleton);
        // Copied because the next replay overwrites replayed in place.
        Map<String, Matrix4f> atRest = new HashMap<>(replayed);
        Pose nod = new Pose();
        // Turns only the head, 0.8 radians about X.
        nod.putJointData("Head", JointTransform.translationRotation(new Vec3f(0, 0, 0), new Quaternionf().rotationX(0.8F)));
        armature.setPose(nod);
        Matrix4f nodded = OpenMatrix4f.exportToMojangMatrix(armature.getPoseMatrices()[head]);
        NeoForgeOptionalBackendBridge.renderGeckoAttachments(knight, patch, living, source, new PoseStack(), 15, 0, 0, skeleton);
        // Expected head layer matrix = nodded × rest⁻¹ × the layer's rest matrix, which is the
        // joint's change from rest applied on top of where the layer sat. invert and mul write
        // into new matrices, so nodded and rest stay unchanged.
        assertTrue(replayed.get("head").equals(nodded.mul(rest.invert(new Matrix4f()), new Matrix4f()).mul(atRest.get("head")), 1.0E-4F),
                "the head's layers move by the head joint's change");
        assertFalse(replayed.get("head").equals(atRest.get("head"), 1.0E-3F));
        assertTrue(replayed.get("left_leg").equals(atRest.get("left_leg"), 1.0E-4F), "a leg's layers stay with the unmoved leg");
    }

    @Test
    void theCapeTakesTheArmedChestMatrixOnceThenGeckoLibsOwn() {
        HumanoidRenderer<GeckoMob> renderer = renderer(reload());
        GeckoMob knight = brokenKnight();
        GeoBone body = bone("body");
        // The rigged render arms a chest matrix for the cape.
        assertTrue(RenderEngine.renderEntity(knight, renderer, source, new PoseStack(), 15, 0));
        // Turning the body bone afterwards makes GeckoLib's own bone matrix differ from the armed
        // one, so the two draws can be told apart.
        body.setRotX(0.5F);
        buffers.clear();
        // This plain render uses up the armed matrix.
        renderer.render(knight, 0, 0, new PoseStack(), source, 15);
        List<BufferBuilder.Vertex> armed = drawn("gecko_knight");
        // false here shows nothing is armed any longer.
        assertFalse(NeoForgeGeckoPostRenderMatrixOverride.applyIfPresent(new PoseStack(), body), "used once, then cleared");
        buffers.clear();
        renderer.render(knight, 0, 0, new PoseStack(), source, 15);
        List<BufferBuilder.Vertex> own = drawn("gecko_knight");
        PoseStack geckoLib = new PoseStack();
        // Builds the matrix GeckoLib itself applies to the turned body. The body box's corner
        // (-0.25, 1.5, 0.125) is transformed by it to compare with the first vertex of the plain
        // draw.
        RenderUtil.prepMatrixForBone(geckoLib, body);
        Vector3f corner = geckoLib.last().pose().transformPosition(new Vector3f(-0.25F, 1.5F, 0.125F));
        assertEquals(corner.x(), own.get(0).x, 1.0E-5F);
        assertEquals(corner.y(), own.get(0).y, 1.0E-5F);
        assertEquals(corner.z(), own.get(0).z, 1.0E-5F);
        assertNotEquals(corner.z(), armed.get(0).z, 1.0E-3F, "the armed matrix took GeckoLib's place");
    }
}
