/* J27 and J29 (ModelPart): Epic Fight's patched-renderer event, after a resource reload, gives each mob's renderer the label its model earns, and the ModelPart backend rigs a humanoid of parts. */
package dev.nire9734.epicfightposture.neoforge.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.nire9734.epicfightposture.Arena;
import dev.nire9734.epicfightposture.Models;
import dev.nire9734.epicfightposture.compat.humanoid.skeleton.HumanoidJoint;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.GiantMobRenderer;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.client.renderer.RenderEngine;

class RendererRegistrationTest {
    static final EntityType<Mob> KNIGHT = Models.type("knight");
    static final EntityType<Mob> CRAWLER = Models.type("crawler");
    static final EntityType<Mob> GOLEM = Models.type("golem");
    static final EntityType<Mob> BLOB = Models.type("blob");

    /** A resource reload: the dispatcher makes every renderer (vanilla ones included), then Epic Fight collects its patched ones. */
    static EntityRendererProvider.Context reload() {
        Arena.game();
        EntityRendererProvider.Context context = new EntityRenderDispatcher().onResourceManagerReload(Map.of(
                EntityType.BOGGED, Models.renderer(Models.humanoid()),
                EntityType.GIANT, (EntityRendererProvider<Mob>) giant -> new GiantMobRenderer(giant, new HumanoidModel<>(new ModelPart(List.of(), Models.biped()))),
                KNIGHT, Models.renderer(Models.humanoid()),
                CRAWLER, Models.renderer(Models.spider()),
                GOLEM, Models.renderer(Models.hierarchical(new ModelPart(List.of(), Models.biped()))),
                BLOB, Models.renderer(Models.blob())));
        RenderEngine.reloadRenderers(context);
        return context;
    }

    @Test
    void eachRendererGetsTheLabelItsModelEarns() throws Exception {
        reload();
        String report = Files.readString(FMLPaths.CONFIGDIR.get().resolve("epicfight_posture_integration/posture-coverage.json"));
        assertTrue(report.contains("\"othermod:knight\": \"verified:vanilla\""), report);
        assertTrue(report.contains("\"othermod:crawler\": \"verified:spider\""), report);
        assertTrue(report.contains("\"othermod:golem\": \"verified:modelpart\""), report);
        assertTrue(report.contains("\"othermod:blob\": \"rejected:"), report);
        assertNotNull(RenderEngine.getRenderer(GOLEM));
        assertNull(RenderEngine.getRenderer(BLOB));
    }

    @Test
    void modelPartBackendWeightsTheMeshToTheJointsItFoundAndWritesTheFixture(@org.junit.jupiter.api.io.TempDir Path fixtures) throws Exception {
        EntityRendererProvider.Context context = reload();
        System.setProperty("efpi.rigFixtureDirectory", fixtures.toString());
        try {
            var outcome = NeoForgeOptionalBackendBridge.inspectWithReason(GOLEM, context.getEntityRenderDispatcher().getRenderer(GOLEM));
            assertEquals("modelpart", outcome.prepared().backend());
            assertNotNull(outcome.prepared().skeleton().bindModelPosition(HumanoidJoint.HEAD));
            SkinnedMesh mesh = outcome.prepared().mesh().get();
            assertFalse(mesh.vertices().isEmpty());
            assertTrue(mesh.vertices().stream().map(vertex -> vertex.joints()[0]).distinct().count() >= 6,
                    "head, body, arms and legs are weighted to joints of their own");
            try (var files = Files.list(fixtures)) {
                assertTrue(files.anyMatch(file -> file.toString().endsWith(".rig.tsv")));
            }
            var rejected = NeoForgeOptionalBackendBridge.inspectWithReason(BLOB, context.getEntityRenderDispatcher().getRenderer(BLOB));
            assertNull(rejected.prepared());
            assertFalse(rejected.rejection().isBlank());
        } finally {
            System.clearProperty("efpi.rigFixtureDirectory");
        }
    }
}
