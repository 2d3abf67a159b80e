/*
 * Keeps each operator's latest renderer-discovery report and derives from them the entity-type ids
 * approved for each renderer kind. Only reports recorded under the environment fingerprint given
 * to bootstrap count. An id that two counted reports classify differently, including one that a
 * report inspected but left without a kind, is a conflict and belongs to no target set. The
 * reports live in RendererDiscoveryShared.CACHE_FILE_NAME inside the mod's folder of the config
 * directory. bootstrap reads them back, drops those of another fingerprint and bumps the bootstrap
 * generation. acceptOperatorReport replaces one operator's report and rewrites the file. A
 * missing or unreadable file starts the store empty. Every method
 * locks the class, because isRuntimeApproved runs while patches are created.
 */
package dev.nire9734.epicfightposture.compat.humanoid;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Server-side record of operator renderer reports and the trusted target sets they yield.
 */
public final class RendererDiscoveryStore {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** The caller passes the game's config directory; the file goes into this subfolder. */
    private static final String MOD_FOLDER = "epicfight_posture_integration";

    /** Latest report per operator; those of another fingerprint are kept but count for nothing. */
    private static final Map<UUID, Report> REPORTS = new HashMap<>();
    /** Fingerprint given to bootstrap; null before it, so no report counts yet. */
    private static String environment;
    /** Null before bootstrap, and then nothing is saved. */
    private static Path file;
    private static long generation;
    /** Replaced as a whole by recompute, never mutated. */
    private static ActiveTargets pending = ActiveTargets.empty();
    private static Set<ResourceLocation> conflicts = Set.of();

    /** Approved ids per renderer kind; the sets are unmodifiable copies. */
    public record ActiveTargets(Set<ResourceLocation> vanillaHumanoid,
                                Set<ResourceLocation> extendedHumanoid,
                                Set<ResourceLocation> vanillaSpider) {
        public ActiveTargets {
            vanillaHumanoid = Set.copyOf(vanillaHumanoid);
            extendedHumanoid = Set.copyOf(extendedHumanoid);
            vanillaSpider = Set.copyOf(vanillaSpider);
        }

        public static ActiveTargets empty() {
            return new ActiveTargets(Set.of(), Set.of(), Set.of());
        }
    }

    /**
     * Sizes of the pending target sets and of all conflicts after the call. A refused report
     * carries accepted false and the unchanged sizes.
     */
    public record UpdateResult(boolean accepted, int pendingVanillaCount, int pendingExtendedCount,
                               int pendingSpiderCount, int conflictCount) {}

    /** One operator's report as validateReport accepts it: each kind set lies inside inspected. */
    private record Report(String fingerprint, Set<ResourceLocation> inspected,
                          Set<ResourceLocation> vanilla, Set<ResourceLocation> extended,
                          Set<ResourceLocation> spider) {
        Report {
            inspected = Set.copyOf(inspected);
            vanilla = Set.copyOf(vanilla);
            extended = Set.copyOf(extended);
            spider = Set.copyOf(spider);
        }

        /** The kind this report gives an inspected id, or null when it approved none. */
        RendererDiscoveryRuntime.Kind kindOf(ResourceLocation id) {
            if (vanilla.contains(id)) return RendererDiscoveryRuntime.Kind.VANILLA_HUMANOID;
            if (extended.contains(id)) return RendererDiscoveryRuntime.Kind.EXTENDED_HUMANOID;
            if (spider.contains(id)) return RendererDiscoveryRuntime.Kind.VANILLA_SPIDER;
            return null;
        }
    }

    /**
     * Loads the stored reports from {@code configDir}'s mod folder, keeps those recorded under
     * {@code fingerprint}, and returns the targets they approve. Each call bumps the bootstrap
     * generation, which tells RendererDiscoveryReportProcessor that earlier registrations are gone.
     */
    public static synchronized ActiveTargets bootstrap(String fingerprint, Path configDir) {
        environment = fingerprint;
        file = configDir.resolve(MOD_FOLDER).resolve(RendererDiscoveryShared.CACHE_FILE_NAME);
        REPORTS.clear();
        REPORTS.putAll(load(file, fingerprint));
        recompute();
        generation++;
        return pending;
    }

    /**
     * True when the pending targets approve {@code id} for {@code kind}. Reports accepted since
     * bootstrap count at once: registerTrustedDedicatedTarget asks this right after acceptance,
     * and a withdrawn or conflicting id stops being enabled.
     */
    public static synchronized boolean isRuntimeApproved(ResourceLocation id,
            RendererDiscoveryRuntime.Kind kind) {
        // The sets come from Set.copyOf, whose contains throws on null, so nulls are refused first.
        return id != null && kind != null && RendererDiscoveryRuntime.contains(pending, id, kind);
    }

    /** Starts at 0 and grows by one on each bootstrap. */
    static synchronized long bootstrapGeneration() {
        return generation;
    }

    /** Targets derived from every counted report so far; empty before bootstrap, never null. */
    static synchronized ActiveTargets pendingTargets() {
        return pending;
    }

    /** Ids that counted reports classify differently; an unmodifiable snapshot. */
    static synchronized Set<ResourceLocation> conflicts() {
        return conflicts;
    }

    /**
     * Replaces the operator's earlier report with this one, recomputes targets and conflicts and
     * saves the file. The sets are copied. It refuses, changing nothing, when the distinct ids
     * inspected across all kept reports would exceed RendererDiscoveryUpload.MAX_IDS_PER_CATEGORY.
     * A report under a fingerprint other than the bootstrap one is kept but counts for nothing.
     */
    static synchronized UpdateResult acceptOperatorReport(
            UUID operator,
            String fingerprint,
            Set<ResourceLocation> inspected,
            Set<ResourceLocation> vanilla,
            Set<ResourceLocation> extended,
            Set<ResourceLocation> spider) {
        // The operator's own earlier report is left out, since this one replaces it.
        Set<ResourceLocation> known = new HashSet<>(inspected);
        REPORTS.forEach((other, report) -> {
            if (!other.equals(operator)) known.addAll(report.inspected());
        });
        if (known.size() > RendererDiscoveryUpload.MAX_IDS_PER_CATEGORY) {
            return result(false);
        }
        REPORTS.put(operator, new Report(fingerprint, inspected, vanilla, extended, spider));
        if (!fingerprint.equals(environment)) {
            LOGGER.warn("EFPI recorded renderer discovery from {} under another environment "
                    + "fingerprint; it approves nothing", operator);
        }
        recompute();
        save();
        return result(true);
    }

    private static UpdateResult result(boolean accepted) {
        return new UpdateResult(accepted, pending.vanillaHumanoid().size(),
                pending.extendedHumanoid().size(), pending.vanillaSpider().size(), conflicts.size());
    }

    private static void recompute() {
        // Example: operator A reports mod:knight as vanilla humanoid and operator B inspected it
        // without a kind, so it is a conflict; had B reported vanilla humanoid too, it would be
        // approved.
        Map<ResourceLocation, RendererDiscoveryRuntime.Kind> classified = new HashMap<>();
        Set<ResourceLocation> conflicting = new HashSet<>();
        for (Report report : REPORTS.values()) {
            if (!report.fingerprint().equals(environment)) continue;
            for (ResourceLocation id : report.inspected()) {
                RendererDiscoveryRuntime.Kind kind = report.kindOf(id);
                // A null value stands for "inspected, no kind", so containsKey tells it from unseen.
                if (classified.containsKey(id) && classified.get(id) != kind) {
                    conflicting.add(id);
                } else {
                    classified.put(id, kind);
                }
            }
        }
        Set<ResourceLocation> vanilla = new HashSet<>();
        Set<ResourceLocation> extended = new HashSet<>();
        Set<ResourceLocation> spider = new HashSet<>();
        classified.forEach((id, kind) -> {
            if (kind == null || conflicting.contains(id)) return;
            switch (kind) {
                case VANILLA_HUMANOID -> vanilla.add(id);
                case EXTENDED_HUMANOID -> extended.add(id);
                case VANILLA_SPIDER -> spider.add(id);
            }
        });
        pending = new ActiveTargets(vanilla, extended, spider);
        conflicts = Set.copyOf(conflicting);
    }

    /**
     * Reads the reports recorded under {@code fingerprint}. A missing file gives none; a file that
     * does not parse, or holds a report validateReport refuses, is ignored as a whole.
     */
    private static Map<UUID, Report> load(Path path, String fingerprint) {
        Map<UUID, Report> loaded = new HashMap<>();
        if (!Files.exists(path)) return loaded;
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("reports")) {
                JsonObject entry = element.getAsJsonObject();
                Report report = new Report(entry.get("fingerprint").getAsString(),
                        readIds(entry, "inspected"), readIds(entry, "vanillaHumanoid"),
                        readIds(entry, "extendedHumanoid"), readIds(entry, "vanillaSpider"));
                RendererDiscoveryShared.ValidationError error = RendererDiscoveryShared.validateReport(
                        report.fingerprint(), report.inspected(), report.vanilla(),
                        report.extended(), report.spider());
                if (error != RendererDiscoveryShared.ValidationError.NONE) {
                    throw new IllegalStateException("stored report is " + error);
                }
                // Approvals made in another environment are dropped here, and the next save
                // leaves them out of the file.
                if (report.fingerprint().equals(fingerprint)) {
                    loaded.put(UUID.fromString(entry.get("operator").getAsString()), report);
                }
            }
            return loaded;
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("EFPI ignored unreadable renderer discovery cache {}", path, exception);
            return new HashMap<>();
        }
    }

    private static Set<ResourceLocation> readIds(JsonObject entry, String name) {
        Set<ResourceLocation> ids = new HashSet<>();
        for (JsonElement element : entry.getAsJsonArray(name)) {
            ResourceLocation id = ResourceLocation.tryParse(element.getAsString());
            if (id == null) throw new IllegalStateException("invalid entity id " + element);
            ids.add(id);
        }
        return ids;
    }

    /**
     * Writes every kept report, ordered by operator and id so that an unchanged store writes the
     * same bytes. A failed write is logged and the reports stay accepted in memory.
     */
    private static void save() {
        if (file == null) return;
        JsonArray reports = new JsonArray();
        REPORTS.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                .forEach(entry -> {
                    Report report = entry.getValue();
                    JsonObject json = new JsonObject();
                    json.addProperty("operator", entry.getKey().toString());
                    json.addProperty("fingerprint", report.fingerprint());
                    json.add("inspected", writeIds(report.inspected()));
                    json.add("vanillaHumanoid", writeIds(report.vanilla()));
                    json.add("extendedHumanoid", writeIds(report.extended()));
                    json.add("vanillaSpider", writeIds(report.spider()));
                    reports.add(json);
                });
        JsonObject root = new JsonObject();
        root.add("reports", reports);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.warn("EFPI could not save renderer discovery cache {}", file, exception);
        }
    }

    private static JsonArray writeIds(Set<ResourceLocation> ids) {
        JsonArray array = new JsonArray();
        ids.stream().map(ResourceLocation::toString).sorted().forEach(array::add);
        return array;
    }

    private RendererDiscoveryStore() {}
}
