/*
 * Aggregates posture diagnostics per entity type and writes them as one JSON file,
 * posture-coverage.json, in the mod's folder of the config directory. For each type it keeps the
 * distinct eligibility outcomes and patch classes seen, guard-break counts with failure reasons,
 * and execution event counts; beside them sit the mod versions, the client HUD setting and the
 * renderer scan sections. Eligibility is observed on every check, so observe only adds to sorted
 * sets and marks the report dirty when something new appears. flushIfDue writes a dirty report at
 * most once per FLUSH_INTERVAL_NANOS (30 seconds), while flush always writes. Every member is
 * synchronized, because a client scan and the server thread may share one report.
 */
package dev.nire9734.epicfightposture;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public final class PostureCoverageReport {
    private static final String MOD_FOLDER = "epicfight_posture_integration";
    private static final String FILE_NAME = "posture-coverage.json";
    /** A due write waits at least this long after the previous write attempt. */
    private static final long FLUSH_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(30);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final String loader;
    /** Sorted by entity type id, so the file lists types in a stable order. */
    private final Map<String, EntityRecord> entities = new TreeMap<>();
    private final Map<String, String> modVersions = new TreeMap<>();
    private final Map<String, Map<String, String>> rendererScans = new TreeMap<>();
    private String clientHudVisibility;
    private boolean dirty;
    /**
     * System.nanoTime of the last write attempt; null until the first one, so the first due check
     * after a change writes at once.
     */
    private Long lastWriteNanos;

    private static final class EntityRecord {
        /** "STATUS:REASON" pairs. */
        final Set<String> outcomes = new TreeSet<>();
        final Set<String> patchClasses = new TreeSet<>();
        int guardBreaksConfirmed;
        int guardBreaksFailed;
        final Map<String, Integer> guardBreakFailureReasons = new TreeMap<>();
        /** STARTED, CONFIRMED and TIMEOUT counts. */
        final Map<String, Integer> executions = new TreeMap<>();
    }

    /** The loader name, for example "neoforge", is written into the file. */
    public PostureCoverageReport(String loader) {
        this.loader = loader;
    }

    /** Marks the report dirty only when the outcome or patch class is new for the type. */
    public synchronized void observe(String entityTypeId, String status, String reason, String patchClassName) {
        EntityRecord record = record(entityTypeId);
        boolean changed = record.outcomes.add(status + ":" + reason);
        changed |= record.patchClasses.add(String.valueOf(patchClassName));
        dirty |= changed;
    }

    /** A confirmed break counts as confirmed whatever its reason; a failure is counted by reason. */
    public synchronized void observeGuardBreak(String entityTypeId, boolean confirmed, String reason) {
        EntityRecord record = record(entityTypeId);
        if (confirmed) {
            record.guardBreaksConfirmed++;
        } else {
            record.guardBreaksFailed++;
            record.guardBreakFailureReasons.merge(String.valueOf(reason), 1, Integer::sum);
        }
        dirty = true;
    }

    public synchronized void observeExecution(String entityTypeId, String event) {
        record(entityTypeId).executions.merge(String.valueOf(event), 1, Integer::sum);
        dirty = true;
    }

    public synchronized void setClientHudVisibility(String visibility) {
        if (!Objects.equals(clientHudVisibility, visibility)) {
            clientHudVisibility = visibility;
            dirty = true;
        }
    }

    /** Replaces the whole section, "client" or "trusted_op", with a sorted copy of results. */
    public synchronized void replaceRendererScan(String section, Map<String, String> results) {
        Map<String, String> copy = new TreeMap<>(results);
        if (!copy.equals(rendererScans.get(section))) {
            rendererScans.put(section, copy);
            dirty = true;
        }
    }

    /** Drops everything recorded; the empty report is not dirty, so nothing is written for it. */
    public synchronized void reset() {
        entities.clear();
        modVersions.clear();
        rendererScans.clear();
        clientHudVisibility = null;
        dirty = false;
        lastWriteNanos = null;
    }

    /** Adds an empty record for each id not yet present, so unobserved types appear too. */
    public synchronized void registerEntityIds(Collection<String> entityTypeIds) {
        for (String id : entityTypeIds) {
            if (!entities.containsKey(id)) {
                entities.put(id, new EntityRecord());
                dirty = true;
            }
        }
    }

    public synchronized void setModVersions(Map<String, String> versions) {
        if (!modVersions.equals(versions)) {
            modVersions.clear();
            modVersions.putAll(versions);
            dirty = true;
        }
    }

    /**
     * Writes now when dirty and FLUSH_INTERVAL_NANOS have passed since the last attempt. Called
     * every server tick, so the usual path is two field reads.
     */
    public synchronized void flushIfDue(Path configDir) throws IOException {
        if (!dirty) {
            return;
        }
        long now = System.nanoTime();
        if (lastWriteNanos != null && now - lastWriteNanos < FLUSH_INTERVAL_NANOS) {
            return;
        }
        write(configDir, now);
    }

    /** Always writes, dirty or not. */
    public synchronized void flush(Path configDir) throws IOException {
        write(configDir, System.nanoTime());
    }

    /**
     * configDir is the game's config directory; the file goes into its MOD_FOLDER subfolder. The
     * attempt time is recorded before writing, so a failing disk is retried once per interval
     * rather than every tick, and dirty is cleared only after a successful write.
     */
    private void write(Path configDir, long now) throws IOException {
        lastWriteNanos = now;
        Path folder = configDir.resolve(MOD_FOLDER);
        Files.createDirectories(folder);
        Files.writeString(folder.resolve(FILE_NAME), GSON.toJson(toTree()), StandardCharsets.UTF_8);
        dirty = false;
    }

    private Map<String, Object> toTree() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("loader", loader);
        root.put("client_hud_visibility", clientHudVisibility);
        root.put("mod_versions", modVersions);
        root.put("renderer_scans", rendererScans);
        Map<String, Object> types = new LinkedHashMap<>();
        entities.forEach((id, record) -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("outcomes", record.outcomes);
            entry.put("patch_classes", record.patchClasses);
            entry.put("guard_breaks_confirmed", record.guardBreaksConfirmed);
            entry.put("guard_breaks_failed", record.guardBreaksFailed);
            entry.put("guard_break_failure_reasons", record.guardBreakFailureReasons);
            entry.put("executions", record.executions);
            types.put(id, entry);
        });
        root.put("entities", types);
        return root;
    }

    private EntityRecord record(String entityTypeId) {
        return entities.computeIfAbsent(entityTypeId, id -> {
            dirty = true;
            return new EntityRecord();
        });
    }
}
