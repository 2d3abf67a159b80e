/*
 * Scans a map of entity types to renderers and sorts each living-entity target into vanilla
 * humanoid (its model is a HumanoidModel), vanilla spider (a SpiderModel) or extended humanoid
 * (prepared by exactly one backend via HumanoidBackendRegistry.scan). Ids that
 * VanillaHumanoidCompat reports as externally patched, and ids that land in more than one class,
 * are then removed from every class. Because scan runs the registry scan, each call also replaces
 * the registry's prepared models. A snapshot can be stored with updateServerReportSnapshot, and
 * handleServerRequest uploads that stored snapshot, not a fresh scan, with the environment
 * fingerprint and the request nonce.
 */
package dev.nire9734.epicfightposture.compat.humanoid.client;

import dev.nire9734.epicfightposture.compat.humanoid.HumanoidEnvironmentFingerprint;
import dev.nire9734.epicfightposture.compat.humanoid.VanillaHumanoidCompat;
import dev.nire9734.epicfightposture.network.BridgeNetwork;
import dev.nire9734.epicfightposture.network.HumanoidDiscoveryUploadPacket;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SpiderModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Client-only inspection of the built living-entity renderer map, classifying targets as vanilla
 * humanoid, backend-prepared humanoid or spider.
 */
public final class HumanoidClientDiscovery {
    /**
     * Volatile so a snapshot stored on one thread is seen by the thread answering a server
     * request; starts empty so a request before any update uploads empty sets.
     */
    private static volatile ScanSnapshot serverReportSnapshot = ScanSnapshot.empty();

    /**
     * Same as scan but on the running client's renderer map, so it also replaces the backend
     * registry's prepared models.
     */
    public static ScanSnapshot scanCurrent() {
        return scan(Minecraft.m_91087_().m_91290_().f_114362_);
    }

    public static ScanSnapshot scan(final Map<EntityType<?>, EntityRenderer<?>> renderers) {
        final Set<ResourceLocation> inspected = new HashSet<>();
        final Set<ResourceLocation> vanillaHumanoid = new HashSet<>();
        final Set<ResourceLocation> vanillaSpider = new HashSet<>();
        final Set<EntityType<?>> vanillaHumanoidTypes = new HashSet<>();
        final Set<EntityType<?>> vanillaSpiderTypes = new HashSet<>();

        for (final Map.Entry<EntityType<?>, EntityRenderer<?>> entry : renderers.entrySet()) {
            final EntityType<?> entityType = entry.getKey();
            final EntityRenderer<?> renderer = entry.getValue();
            // Only LivingEntityRenderer entries are classified here, and the type held in
            // EntityType.f_20532_ is excluded; non-living renderers still reach the backend scan
            // below.
            if (entityType == null || entityType == EntityType.f_20532_
                    || !(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) {
                continue;
            }

            final ResourceLocation id = EntityType.m_20613_(entityType);
            if (id == null) {
                continue;
            }
            // Every living target with an id counts as inspected even if its model matches neither
            // vanilla class.
            inspected.add(id);

            // The checks use instanceof, so subclasses of HumanoidModel or SpiderModel also
            // qualify, and HumanoidModel is tested first.
            final Object model = livingRenderer.m_7200_();
            if (model instanceof HumanoidModel) {
                vanillaHumanoid.add(id);
                vanillaHumanoidTypes.add(entityType);
            } else if (model instanceof SpiderModel) {
                vanillaSpider.add(id);
                vanillaSpiderTypes.add(entityType);
            }
        }

        // The backend scan receives the whole map, not just living renderers, and the ids it
        // inspected are merged into this snapshot.
        final HumanoidBackendRegistry.ScanResult extendedScan = HumanoidBackendRegistry.scan(renderers);
        inspected.addAll(extendedScan.inspected());
        final Set<ResourceLocation> extendedHumanoid = new HashSet<>(extendedScan.compatible());
        final Set<EntityType<?>> extendedHumanoidTypes = new HashSet<>(extendedScan.compatibleTypes());

        // Externally patched ids are removed from every set, including inspected, so they are
        // neither reported nor classified.
        final Set<ResourceLocation> externallyPatched = VanillaHumanoidCompat.externallyPatchedIds();
        if (!externallyPatched.isEmpty()) {
            inspected.removeAll(externallyPatched);
            vanillaHumanoid.removeAll(externallyPatched);
            extendedHumanoid.removeAll(externallyPatched);
            vanillaSpider.removeAll(externallyPatched);
            vanillaHumanoidTypes.removeIf(type -> externallyPatched.contains(EntityType.m_20613_(type)));
            extendedHumanoidTypes.removeIf(type -> externallyPatched.contains(EntityType.m_20613_(type)));
            vanillaSpiderTypes.removeIf(type -> externallyPatched.contains(EntityType.m_20613_(type)));
        }

        // One target has one automatic classification. A target that falls into more than one
        // classification is dropped from all of them.
        final Set<ResourceLocation> ambiguous = new HashSet<>();
        // E.g. an id whose model is a HumanoidModel and that a backend also prepared appears in
        // both vanillaHumanoid and extendedHumanoid, so it is collected here.
        collectOverlap(ambiguous, vanillaHumanoid, extendedHumanoid);
        collectOverlap(ambiguous, vanillaHumanoid, vanillaSpider);
        collectOverlap(ambiguous, extendedHumanoid, vanillaSpider);
        if (!ambiguous.isEmpty()) {
            vanillaHumanoid.removeAll(ambiguous);
            extendedHumanoid.removeAll(ambiguous);
            vanillaSpider.removeAll(ambiguous);
            // Type sets are filtered by each type's id so they stay in step with the id sets.
            vanillaHumanoidTypes.removeIf(type -> ambiguous.contains(EntityType.m_20613_(type)));
            extendedHumanoidTypes.removeIf(type -> ambiguous.contains(EntityType.m_20613_(type)));
            vanillaSpiderTypes.removeIf(type -> ambiguous.contains(EntityType.m_20613_(type)));
        }

        return new ScanSnapshot(
                Set.copyOf(inspected),
                Set.copyOf(vanillaHumanoid),
                Set.copyOf(extendedHumanoid),
                Set.copyOf(vanillaSpider),
                Set.copyOf(vanillaHumanoidTypes),
                Set.copyOf(extendedHumanoidTypes),
                Set.copyOf(vanillaSpiderTypes)
        );
    }

    public static void updateServerReportSnapshot(final ScanSnapshot snapshot) {
        // Null stores an empty snapshot so handleServerRequest never reads null.
        serverReportSnapshot = snapshot == null ? ScanSnapshot.empty() : snapshot;
    }

    /**
     * The nonce from the request goes back unchanged in the upload packet, and only the four id
     * sets are sent; the type sets stay on the client.
     */
    public static void handleServerRequest(final UUID nonce) {
        final ScanSnapshot scan = serverReportSnapshot;
        final String fingerprint = HumanoidEnvironmentFingerprint.current();
        BridgeNetwork.sendToServer(new HumanoidDiscoveryUploadPacket(
                nonce,
                fingerprint,
                scan.inspected(),
                scan.vanillaHumanoid(),
                scan.extendedHumanoid(),
                scan.vanillaSpider()
        ));
    }

    private static void collectOverlap(
            final Set<ResourceLocation> target,
            final Set<ResourceLocation> first,
            final Set<ResourceLocation> second) {
        // Works on a copy so retainAll changes neither input set.
        final Set<ResourceLocation> overlap = new HashSet<>(first);
        overlap.retainAll(second);
        target.addAll(overlap);
    }

    public record ScanSnapshot(
            Set<ResourceLocation> inspected,
            Set<ResourceLocation> vanillaHumanoid,
            Set<ResourceLocation> extendedHumanoid,
            Set<ResourceLocation> vanillaSpider,
            Set<EntityType<?>> vanillaHumanoidTypes,
            Set<EntityType<?>> extendedHumanoidTypes,
            Set<EntityType<?>> vanillaSpiderTypes
    ) {
        public ScanSnapshot {
            inspected = inspected == null ? Set.of() : Set.copyOf(inspected);
            vanillaHumanoid = vanillaHumanoid == null ? Set.of() : Set.copyOf(vanillaHumanoid);
            extendedHumanoid = extendedHumanoid == null ? Set.of() : Set.copyOf(extendedHumanoid);
            vanillaSpider = vanillaSpider == null ? Set.of() : Set.copyOf(vanillaSpider);
            vanillaHumanoidTypes = vanillaHumanoidTypes == null ? Set.of() : Set.copyOf(vanillaHumanoidTypes);
            extendedHumanoidTypes = extendedHumanoidTypes == null ? Set.of() : Set.copyOf(extendedHumanoidTypes);
            vanillaSpiderTypes = vanillaSpiderTypes == null ? Set.of() : Set.copyOf(vanillaSpiderTypes);
        }

        /**
         * Union of vanilla and extended humanoid ids; after scan these are disjoint, but the set
         * union also handles a hand-built snapshot where they overlap.
         */
        public Set<ResourceLocation> humanoid() {
            final Set<ResourceLocation> combined = new HashSet<>(vanillaHumanoid);
            combined.addAll(extendedHumanoid);
            return Set.copyOf(combined);
        }

        /**
         * All classified ids, both humanoid kinds plus spiders; ids that were only inspected are
         * not included.
         */
        public Set<ResourceLocation> automaticTargets() {
            final Set<ResourceLocation> combined = new HashSet<>(humanoid());
            combined.addAll(vanillaSpider);
            return Set.copyOf(combined);
        }

        public static ScanSnapshot empty() {
            return new ScanSnapshot(
                    Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of());
        }
    }

    private HumanoidClientDiscovery() {
    }
}
