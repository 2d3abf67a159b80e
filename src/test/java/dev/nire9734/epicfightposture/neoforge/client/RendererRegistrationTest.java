/* J27 and J29 (ModelPart): Epic Fight's patched-renderer event, after a resource reload, gives each mob's renderer the label its model earns, and the ModelPart backend rigs a humanoid of parts, which RenderEngine draws skinned while broken with its renderer's layer replayed. */
package dev.nire9734.epicfightposture.neoforge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.nire9734.epicfightposture.Arena;
import dev.nire9734.epicfightposture.Models;
import dev.nire9734.epicfightposture.client.ClientPostureStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.GiantMobRenderer;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.client.renderer.RenderEngine;

/**
 * Both tests rebuild every renderer through reload, and SpecialRenderingTest calls the same reload
 * and uses KNIGHT, so a change to the map in reload changes what both classes see.
 */
class RendererRegistrationTest {
    /**
     * Four mob types that the report lists under the othermod namespace; reload pairs knight with
     * a humanoid model, crawler with a spider, golem with Models.glowing over Models.hierarchical,
     * and blob with a blob model.
     */
    static final EntityType<Mob> KNIGHT = Models.type("knight");
    static final EntityType<Mob> CRAWLER = Models.type("crawler");
    static final EntityType<Mob> GOLEM = Models.type("golem");
    static final EntityType<Mob> BLOB = Models.type("blob");

    /** A resource reload: the dispatcher makes every renderer (vanilla ones included), then Epic Fight collects its patched ones. */
    static EntityRendererProvider.Context reload() {
        Arena.game();
        // Map.of rejects duplicate keys, so each type gets exactly one provider; the vanilla
        // BOGGED and GIANT entries are built alongside the four test types, and GOLEM's layer is
        // the one the ModelPart test later counts in its own buffer.
        EntityRendererProvider.Context context = new EntityRenderDispatcher().onResourceManagerReload(Map.of(
                EntityType.BOGGED, Models.renderer(Models.humanoid()),
                EntityType.GIANT, (EntityRendererProvider<Mob>) giant -> new GiantMobRenderer(giant, new HumanoidModel<>(new ModelPart(List.of(), Models.biped()))),
                KNIGHT, Models.renderer(Models.humanoid()),
                CRAWLER, Models.renderer(Models.spider()),
                GOLEM, (EntityRendererProvider<LivingEntity>) golem -> Models.glowing(golem, Models.hierarchical(new ModelPart(List.of(), Models.biped()))),
                BLOB, Models.renderer(Models.blob())));
        // Runs after the dispatcher has built its renderers, since Epic Fight collects its patched
        // ones from this context; the first test reads the coverage report right after this
        // returns.
        RenderEngine.reloadRenderers(context);
        return context;
    }

    @Test
    void eachRendererGetsTheLabelItsModelEarns() throws Exception {
        reload();
        // The checks below are substring matches on the JSON text, so they depend on the exact
        // "key": "value" spacing; blob is matched by prefix alone because more text follows
        // "rejected:".
        String report = Files.readString(FMLPaths.CONFIGDIR.get().resolve("epicfight_posture_integration/posture-coverage.json"));
        assertTrue(report.contains("\"othermod:knight\": \"verified:vanilla\""), report);
        assertTrue(report.contains("\"othermod:crawler\": \"verified:spider\""), report);
        assertTrue(report.contains("\"othermod:golem\": \"verified:modelpart\""), report);
        assertTrue(report.contains("\"othermod:blob\": \"rejected:"), report);
        // A verified type gets a renderer from RenderEngine, a rejected one gets null.
        assertNotNull(RenderEngine.getRenderer(GOLEM));
        assertNull(RenderEngine.getRenderer(BLOB));
    }

    /**
     * Rounds each coordinate to thousandths and collects a set, so order and repeats drop out: x =
     * 0.12345 becomes 123, and two lists holding the same corners in any order or count compare
     * equal.
     */
    private static Set<List<Integer>> corners(List<BufferBuilder.Vertex> vertices) {
        return vertices.stream().map(v -> List.of(Math.round(v.x * 1000), Math.round(v.y * 1000), Math.round(v.z * 1000))).collect(Collectors.toSet());
    }

    @Test
    void modelPartBackendDrawsABrokenHumanoidWithItsLayerAndWritesTheFixture(@TempDir Path fixtures) throws Exception {
        // Set only around reload and cleared in finally, so the property is gone even if reload
        // throws and later reloads write no fixtures.
        System.setProperty("efpi.rigFixtureDirectory", fixtures.toString());
        EntityRendererProvider.Context context;
        try {
            context = reload();
        } finally {
            System.clearProperty("efpi.rigFixtureDirectory");
        }
        try (var files = Files.list(fixtures)) {
            assertTrue(files.anyMatch(file -> file.toString().endsWith(".rig.tsv")));
        }
        // The cast holds only if GOLEM's renderer is a NeoForgeRiggedSpecialRenderer; its default
        // mesh is what the draw below must match.
        SkinnedMesh mesh = ((NeoForgeRiggedSpecialRenderer) RenderEngine.getRenderer(GOLEM)).getDefaultMesh().get();
        // joints()[0] is each vertex's first joint; six or more distinct values mean the parts are
        // not all weighted to one joint.
        assertTrue(mesh.vertices().stream().map(vertex -> vertex.joints()[0]).distinct().count() >= 6,
                "head, body, arms and legs are weighted to joints of their own");

        Level client = new Level(true);
        Mob golem = new Mob(GOLEM, client);
        client.addFreshEntity(golem);
        // Current 0 of max 3 with the broken flag true, the state in which RenderEngine draws the
        // golem through its special renderer.
        ClientPostureStore.update(golem.getId(), golem.getUUID(), 0, 3, true);
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        assertTrue(RenderEngine.renderEntity(golem, context.getEntityRenderDispatcher().getRenderer(GOLEM), buffers, new PoseStack(), 15, 0));
        List<BufferBuilder.Vertex> body = Models.vertices(buffers, Models.BODY);
        List<BufferBuilder.Vertex> glow = Models.vertices(buffers, Models.GLOW);
        // One body vertex per entry of triangles(), so the body buffer holds the mesh as drawn.
        assertEquals(mesh.triangles().length, body.size(), "the skinned body is drawn");
        // 6 * 6 * 4 = 144: six boxes, six faces each, four vertices per face.
        assertEquals(6 * 6 * 4, glow.size(), "the glow layer redraws the six boxes");
        // Equal rounded corner sets mean every layer vertex lands on a body corner and every body
        // corner has a layer vertex.
        assertEquals(corners(body), corners(glow), "the replayed layer lies on the skinned body");

        golem.setInvisible(true);
        buffers = new MultiBufferSource.BufferSource();
        RenderEngine.renderEntity(golem, context.getEntityRenderDispatcher().getRenderer(GOLEM), buffers, new PoseStack(), 15, 0);
        assertTrue(Models.vertices(buffers, Models.BODY).isEmpty(), "an invisible mob is hidden from a player");
        Arena.connect("Watcher");
        Minecraft.getInstance().player.setGameMode(false, true);
        // The same source is reused and its body buffer stayed empty, so the translucent count
        // below comes from this draw alone.
        RenderEngine.renderEntity(golem, context.getEntityRenderDispatcher().getRenderer(GOLEM), buffers, new PoseStack(), 15, 0);
        // Disconnects before the assertion, so a wrong count does not leave the player connected
        // for other tests.
        Arena.disconnect();
        assertEquals(body.size(), Models.vertices(buffers, RenderType.entityTranslucent(Models.TEXTURE)).size(), "and drawn faded to a spectator");
    }
}
