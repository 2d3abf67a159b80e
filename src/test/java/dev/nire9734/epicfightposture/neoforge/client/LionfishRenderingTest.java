/* J29 (Lionfish): with lionfishapi loaded, a Lionfish humanoid of boxes is rigged, labelled and drawn while broken, a box model that is no humanoid is refused, and the renderer's layers are replayed onto the skinned mesh. */
package dev.nire9734.epicfightposture.neoforge.client;

import static dev.nire9734.epicfightposture.Models.BODY;
import static dev.nire9734.epicfightposture.Models.GLOW;
import static dev.nire9734.epicfightposture.Models.vertices;
import static org.junit.jupiter.api.Assertions.*;

import com.github.L_Ender.lionfishapi.client.model.tools.AdvancedEntityModel;
import com.github.L_Ender.lionfishapi.client.model.tools.AdvancedModelBox;
import com.github.L_Ender.lionfishapi.client.model.tools.LionfishModelRenderUtils;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.nire9734.epicfightposture.Arena;
import dev.nire9734.epicfightposture.Models;
import dev.nire9734.epicfightposture.client.ClientPostureStore;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import yesman.epicfight.client.renderer.RenderEngine;

/**
 * Covers the Lionfish backend. reload registers lionfishapi in the mod list, builds a squire
 * renderer over a six-box humanoid and a jelly renderer over a single box, and hands both to
 * RenderEngine. The first test reads the coverage report and the bridge's inspection outcome, then
 * checks that a broken squire draws as many vertices as the baked mesh's triangles array holds.
 * The second renders the same mob unbroken and then broken. It compares the glow and sleeve
 * layers' vertex counts and reach to show the layers were redrawn on the skinned mesh with stored
 * box poses, not animated ones.
 */
class LionfishRenderingTest {
    static final EntityType<Mob> SQUIRE = Models.type("lionfish_squire");
    static final EntityType<Mob> JELLY = Models.type("lionfish_jelly");
    /**
     * A texture of its own keeps the sleeve layer's vertices in a buffer apart from the body and
     * glow.
     */
    static final RenderType SLEEVE = RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath("othermod", "textures/entity/sleeve.png"));
    private final Level client = new Level(true);

    /** A Lionfish model of boxes under one root, each box's default pose stored as Lionfish models store it; its animation swings the right arm ten blocks out. */
    static final class BoxModel extends AdvancedEntityModel<LivingEntity> {
        final List<AdvancedModelBox> boxes = new ArrayList<>();
        /**
         * Declared after boxes because box() adds to that list; in the other order the list would
         * still be null when root is built.
         */
        final AdvancedModelBox root = box("root", null, 0, 0, 0);
        /**
         * Null until humanoid() sets it, so setupAnim leaves the jelly untouched.
         */
        AdvancedModelBox rightArm;

        AdvancedModelBox box(String name, AdvancedModelBox parent, float x, float y, float z, float... cube) {
            AdvancedModelBox box = new AdvancedModelBox(this, name);
            // The default position is written together with the rotation point, so it holds the
            // stored pose while setupAnim moves only the live rotation point.
            box.rotationPointX = box.defaultPositionX = x;
            box.rotationPointY = box.defaultPositionY = y;
            box.rotationPointZ = box.defaultPositionZ = z;
            box.defaultscaleX = box.defaultscaleY = box.defaultscaleZ = 1;
            // The six numbers follow the vanilla box layout, corner first and then size. With no
            // numbers the box has no geometry, as the root has none.
            if (cube.length > 0) box.cubeList.add(new LionfishModelRenderUtils.ModelBox(cube[0], cube[1], cube[2], cube[3], cube[4], cube[5]));
            if (parent != null) parent.addChild(box);
            boxes.add(box);
            return box;
        }

        static BoxModel humanoid() {
            BoxModel model = new BoxModel();
            model.box("head", model.root, 0, 0, 0, -4, -8, -4, 8, 8, 8);
            model.box("body", model.root, 0, 0, 0, -4, 0, -2, 8, 12, 4);
            model.rightArm = model.box("rightArm", model.root, -5, 2, 0, -3, -2, -2, 4, 12, 4);
            model.box("leftArm", model.root, 5, 2, 0, -1, -2, -2, 4, 12, 4);
            model.box("rightLeg", model.root, -1.9F, 12, 0, -2, 0, -2, 4, 12, 4);
            model.box("leftLeg", model.root, 1.9F, 12, 0, -2, 0, -2, 4, 12, 4);
            return model;
        }

        @Override public Iterable<AdvancedModelBox> getAllParts() { return boxes; }

        @Override public void setupAnim(LivingEntity entity, float swing, float amount, float age, float yaw, float pitch) {
            // 155 pixels is 155 / 16 ≈ 9.7 units, so any vertex drawn with the animated arm lands
            // more than 8 units from the origin.
            if (rightArm != null) rightArm.rotationPointX = 155;
        }
    }

    /** The squire's renderer with a glow layer that redraws the whole model and a sleeve layer that draws the right arm's box. */
    static EntityRendererProvider<LivingEntity> squire() {
        BoxModel model = BoxModel.humanoid();
        return context -> {
            LivingEntityRenderer<LivingEntity, BoxModel> renderer = Models.glowing(context, model);
            renderer.addLayer(new RenderLayer<>(model) {
                @Override public void render(PoseStack stack, MultiBufferSource buffer, int light, LivingEntity entity, float swing, float amount, float partial, float age, float yaw, float pitch) {
                    // Draws the right arm box straight from the model, so in vanilla rendering it
                    // takes the arm's animated rotation point.
                    getParentModel().rightArm.render(stack, buffer.getBuffer(SLEEVE), light, 0, -1);
                }
            });
            return renderer;
        };
    }

    static EntityRendererProvider.Context reload() {
        Arena.game();
        // Added before the dispatcher reload, so the Lionfish backend is in the mod list when
        // RenderEngine inspects both types.
        ModList.get().add(new ModContainer("lionfishapi", "2.0.0", BusBuilder.builder().build()));
        BoxModel jelly = new BoxModel();
        // One box at height 16 and nothing humanoid, so the backend rejects it as
        // backend_model_not_supported.
        jelly.box("blob", jelly.root, 0, 16, 0, -4, -4, -4, 8, 8, 8);
        EntityRendererProvider.Context context = new EntityRenderDispatcher().onResourceManagerReload(Map.of(
                SQUIRE, squire(), JELLY, Models.renderer(jelly)));
        RenderEngine.reloadRenderers(context);
        return context;
    }

    private static float farthest(List<BufferBuilder.Vertex> vertices) {
        // The greatest distance of any vertex from the origin. An empty list gives 0, so the > 8
        // check fails instead of throwing.
        return (float) vertices.stream().mapToDouble(v -> Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z)).max().orElse(0);
    }

    @Test
    void lionfishHumanoidIsRiggedLabelledAndDrawnWhileBrokenAndABlobIsRefused() throws Exception {
        EntityRendererProvider.Context context = reload();
        String report = Files.readString(FMLPaths.CONFIGDIR.get().resolve("epicfight_posture_integration/posture-coverage.json"));
        assertTrue(report.contains("\"othermod:lionfish_squire\": \"verified:lionfish\""), report);
        assertTrue(report.contains("\"othermod:lionfish_jelly\": \"rejected:backend_model_not_supported\""), report);

        var outcome = NeoForgeOptionalBackendBridge.inspectWithReason(SQUIRE, context.getEntityRenderDispatcher().getRenderer(SQUIRE));
        assertEquals("lionfish", outcome.prepared().backend());
        assertEquals("backend_model_not_supported",
                NeoForgeOptionalBackendBridge.inspectWithReason(JELLY, context.getEntityRenderDispatcher().getRenderer(JELLY)).rejection());

        Mob squire = new Mob(SQUIRE, client);
        client.addFreshEntity(squire);
        ClientPostureStore.update(squire.getId(), squire.getUUID(), 0, 3, true);
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        assertTrue(RenderEngine.renderEntity(squire, context.getEntityRenderDispatcher().getRenderer(SQUIRE), buffers, new PoseStack(), 15, 0));
        assertEquals(outcome.prepared().mesh().get().triangles().length, vertices(buffers, BODY).size(), "the baked mesh is drawn");
    }

    @Test
    void layersAreReplayedOntoTheSkinnedMeshWithCapturedBuffersAndStoredBoxPoses() {
        EntityRendererProvider.Context context = reload();
        var renderer = context.getEntityRenderDispatcher().getRenderer(SQUIRE);
        Mob squire = new Mob(SQUIRE, client);
        client.addFreshEntity(squire);

        MultiBufferSource.BufferSource vanilla = new MultiBufferSource.BufferSource();
        // Before the posture update the squire is not broken, so renderEntity returns false and
        // the vanilla renderer draws everything.
        assertFalse(RenderEngine.renderEntity(squire, renderer, vanilla, new PoseStack(), 15, 0), "not broken: vanilla rendering");
        // 6 × 24 = 144: six boxes with cubes (the root has none), each drawn as six quads of four
        // vertices.
        assertEquals(6 * 24, vertices(vanilla, GLOW).size(), "the glow layer draws the model's own boxes");
        assertTrue(farthest(vertices(vanilla, SLEEVE)) > 8, "the sleeve follows the arm's own transform, swung out");

        ClientPostureStore.update(squire.getId(), squire.getUUID(), 0, 3, true);
        MultiBufferSource.BufferSource broken = new MultiBufferSource.BufferSource();
        PoseStack stack = new PoseStack();
        assertTrue(RenderEngine.renderEntity(squire, renderer, broken, stack, 15, 0));
        // PoseStack.clear() is true only when a single pose is left, so the rigged render popped
        // every pose it pushed.
        assertTrue(stack.clear());
        // Equal counts show the glow layer drew the skinned mesh into its captured buffer rather
        // than its own boxes.
        assertEquals(vertices(broken, BODY).size(), vertices(broken, GLOW).size(),
                "the glow layer's buffer was captured and the skinned mesh drawn into it");
        // 24 vertices: only the arm's one box, six quads of four.
        assertEquals(24, vertices(broken, SLEEVE).size());
        // Under 3 units with the stored rotation point (-5, 2, 0), against about 9.7 units with
        // the animated one.
        assertTrue(farthest(vertices(broken, SLEEVE)) < 3, "the sleeve box takes its stored layer pose on the armature");
    }
}
