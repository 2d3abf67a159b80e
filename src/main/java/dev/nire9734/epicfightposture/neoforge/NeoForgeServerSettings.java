/*
 * Decides which entity types get automatic posture support, and supplies the PvP, execution-range
 * and per-entity posture-damage settings. On a dedicated or integrated server, the values come
 * from the local NeoForgePostureConfig. They are built lazily into a cached LocalSettings, which
 * invalidateLocal drops. On the logical client, they come from a Snapshot the server sends through
 * applyRemoteSnapshot, with a closed default until one arrives. The cache and the remote mirror
 * are volatile statics shared by all threads, and client gating always requires local approval
 * first, so a remote snapshot can only narrow it.
 */
package dev.nire9734.epicfightposture.neoforge;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.ExecutionRange;
import dev.nire9734.epicfightposture.PostureConfigEntries;
import dev.nire9734.epicfightposture.PostureConfigPolicy;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.util.thread.EffectiveSide;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/** Resolves posture settings from local TOML or a server-sent snapshot. */
public final class NeoForgeServerSettings {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Immutable policy bundle; the same shape serves as the server's local view and as the copy
     * mirrored to clients.
     */
    public record Snapshot(
            boolean vanillaHumanoid, boolean extendedHumanoid, boolean vanillaSpider,
            Set<ResourceLocation> entityBlacklist, Set<String> modAllowlist, Set<String> modDenylist,
            double executionRangeMultiplier, boolean pvpEnabled, boolean pvpAssassinationEnabled
    ) {
        public Snapshot {
            // A NaN, infinite or negative multiplier becomes 0.0, the same value used when range
            // scaling is disabled; for example, -1.5 becomes 0.0 while 2.0 stays 2.0.
            executionRangeMultiplier = Double.isFinite(executionRangeMultiplier) && executionRangeMultiplier >= 0.0
                    ? executionRangeMultiplier
                    : 0.0;
            // Null sets become empty and the others are copied into unmodifiable sets, so later
            // changes to the caller's collections never reach the snapshot.
            entityBlacklist = entityBlacklist == null ? Set.of() : Set.copyOf(entityBlacklist);
            modAllowlist = modAllowlist == null ? Set.of() : Set.copyOf(modAllowlist);
            modDenylist = modDenylist == null ? Set.of() : Set.copyOf(modDenylist);
        }

        /**
         * False for a null or blacklisted id; otherwise the namespace is checked against the allow
         * and deny lists, with automatic compatibility counted as on only when all three family
         * flags are true.
         */
        public boolean allows(ResourceLocation id) {
            return id != null && !entityBlacklist.contains(id)
                    && PostureConfigPolicy.allowsAutomatic(
                            vanillaHumanoid && extendedHumanoid && vanillaSpider, id.getNamespace(),
                            modAllowlist, modDenylist);
        }

        public boolean blocksPosture(ResourceLocation id, boolean efpiOwned) {
            // Delegates to the shared policy with this snapshot's blacklist and this snapshot's
            // own allows verdict for the id.
            return PostureConfigPolicy.blocksPosture(id, entityBlacklist, efpiOwned, allows(id));
        }
    }

    private record LocalSettings(
            Snapshot snapshot,
            Map<ResourceLocation, Float> attackDamageMultipliers,
            Map<ResourceLocation, Float> parryDamageMultipliers
    ) {
    }

    /**
     * Client fallback used before any server snapshot arrives: every flag off, no lists, zero
     * range multiplier.
     */
    private static final Snapshot CLIENT_FAIL_CLOSED =
            new Snapshot(false, false, false, Set.of(), Set.of(), Set.of(), 0.0, false, false);
    /**
     * Lazily built cache; null means the next localSettings call rebuilds it from the config.
     */
    private static volatile LocalSettings local;
    /**
     * Stays false until invalidateLocal first runs, and while false the automatic compatibility
     * gate reports disabled.
     */
    private static volatile boolean localConfigReady;
    /**
     * Last snapshot received from the server; only ever written on the physical client.
     */
    private static volatile Snapshot remote;

    /**
     * Synchronized on the class so it cannot interleave with the rebuild in localSettings; the
     * next read rebuilds from current config values.
     */
    public static synchronized void invalidateLocal() {
        local = null;
        localConfigReady = true;
        warnIfParryRangeInverted();
    }

    /**
     * Warn when posture.parry_base_min_percent &gt; parry_base_max_percent; the two values are then
     * used in swapped order.
     */
    private static void warnIfParryRangeInverted() {
// The config may not be bound yet, in which case get() throws. This is advisory, so swallow
// everything quietly.
        try {
            double max = NeoForgePostureConfig.PARRY_BASE_MAX_PERCENT.get();
            double min = NeoForgePostureConfig.PARRY_BASE_MIN_PERCENT.get();
            if (PostureConfigPolicy.isParryRangeInverted(max, min)) {
                LOGGER.warn(
                        "EFPI posture.parry_base_min_percent ({}) is greater than "
                                + "posture.parry_base_max_percent ({}); the two values are used in swapped order",
                        min,
                        max);
            }
        } catch (RuntimeException ignored) {
// Config not ready yet — no-op.
        }
    }

    /**
     * The server/integrated authoritative range multiplier. Re-read from NeoForgePostureConfig at
     * every call; {@code 0.0} when range scaling is disabled.
     */
    public static double serverExecutionRangeMultiplier() {
        try {
            return NeoForgePostureConfig.EXECUTION_RANGE_SCALING_ENABLED.get()
                    ? NeoForgePostureConfig.EXECUTION_RANGE_MULTIPLIER.get()
                    : 0.0;
        } catch (RuntimeException notLoaded) {
// The config may be touched before its values are bound; fall back to no scaling.
            return 0.0;
        }
    }

    public static boolean serverPvpEnabled() {
        try {
            // The configured flag is combined with the current server instance by
            // ExecutionRange.effectiveServerPvp.
            return ExecutionRange.effectiveServerPvp(
                    NeoForgePostureConfig.PVP_POSTURE_ENABLED.get(), ServerLifecycleHooks.getCurrentServer());
        } catch (RuntimeException notLoaded) {
// Config not bound yet → treat as disabled.
            return false;
        }
    }

    /** True only when global PvP posture and the separate assassination opt-in are both enabled. */
    public static boolean serverPvpAssassinationEnabled() {
        try {
            // Short-circuits, so the assassination option is not read when PvP posture is off.
            return serverPvpEnabled() && NeoForgePostureConfig.PVP_ASSASSINATION_ENABLED.get();
        } catch (RuntimeException notLoaded) {
            return false; // Same unbound-config fallback.
        }
    }

    /** Client view of the server's assassination gate; {@code false} until a server snapshot arrives. */
    public static boolean clientPvpAssassinationEnabled() {
        Snapshot snapshot = remote;

        // Both server flags must be set, so a snapshot carrying only the assassination flag never
        // enables it on the client.
        return snapshot != null && snapshot.pvpEnabled() && snapshot.pvpAssassinationEnabled();
    }

    /** Client view of the server's PvP gate; {@code false} until a server snapshot arrives. */
    public static boolean clientPvpEnabled() {
        Snapshot snapshot = remote;

        return snapshot != null && snapshot.pvpEnabled();
    }

    /**
     * The client-side counterpart of {@link #serverExecutionRangeMultiplier()}, taken from the
     * server snapshot.
     *
     * <p>Returns {@code 0.0} when no server snapshot has reached the client yet, so the client never
     * assumes a wider range than the server enforces.
     */
    public static double clientExecutionRangeMultiplier() {
        Snapshot fromServer = remote;

        return fromServer == null ? 0.0 : fromServer.executionRangeMultiplier();
    }

    /**
     * Local TOML view for server authority and integrated-server startup, with the current PvP gates
     * applied.
     */
    public static Snapshot localSnapshot() {
        // The cached snapshot holds PvP flags from build time; they are re-read on every call
        // because they can change without invalidateLocal, while lists, family flags and the range
        // multiplier stay as cached.
        Snapshot cached = localSettings().snapshot();
        boolean pvp = serverPvpEnabled();

        boolean assassination = serverPvpAssassinationEnabled();
        // Returns the cached instance when nothing changed, avoiding an allocation per call; for
        // example, cached pvp=false with PvP now on yields a copy with pvp=true.
        return cached.pvpEnabled() == pvp && cached.pvpAssassinationEnabled() == assassination ? cached
                : new Snapshot(
                        cached.vanillaHumanoid(), cached.extendedHumanoid(), cached.vanillaSpider(),
                        cached.entityBlacklist(), cached.modAllowlist(), cached.modDenylist(),
                        cached.executionRangeMultiplier(), pvp, assassination);
    }

    /**
     * The multiplier applied to posture attack damage for {@code id}. Falls back to the global
     * {@code attack_posture_damage_multiplier} when no override matches.
     */
    public static float attackPostureDamageMultiplier(ResourceLocation id) {
        LocalSettings settings = localSettings();

        // Per-entity override from the cached map, else the global multiplier, which is read live
        // from the config on each call.
        return PostureConfigEntries.multiplierFor(
                id, settings.attackDamageMultipliers(),
                NeoForgePostureConfig.ATTACK_POSTURE_DAMAGE_MULTIPLIER.get().floatValue());
    }

    /** The {@code parry_posture_damage_multiplier} counterpart. */
    public static float parryPostureDamageMultiplier(ResourceLocation id) {
        LocalSettings settings = localSettings();

        return PostureConfigEntries.multiplierFor(
                id, settings.parryDamageMultipliers(),
                NeoForgePostureConfig.PARRY_POSTURE_DAMAGE_MULTIPLIER.get().floatValue());
    }

    private static LocalSettings localSettings() {
        LocalSettings result = local;

        // Double-checked locking: the volatile field is read again inside the lock, so two threads
        // racing here build the settings only once.
        if (result == null) synchronized (NeoForgeServerSettings.class) {
            result = local;

            if (result == null) {
                boolean automatic = NeoForgePostureConfig.AUTOMATIC_COMPATIBILITY.get();
// The species-family flags collapse into the single global flag.
                Snapshot snapshot = new Snapshot(
                        automatic, automatic, automatic,
                        PostureConfigEntries.entityBlacklist(
                                NeoForgePostureConfig.ENTITY_BLACKLIST.get(), ResourceLocation::tryParse,
                                raw -> LOGGER.warn("Ignoring invalid entity ID '{}' in entities.entity_blacklist", raw)),
                        parseNamespaces(
                                NeoForgePostureConfig.MOD_ALLOWLIST.get(), "compatibility.mod_allowlist"),
                        parseNamespaces(
                                NeoForgePostureConfig.MOD_DENYLIST.get(), "compatibility.mod_denylist"),
                        serverExecutionRangeMultiplier(),

                        serverPvpEnabled(), serverPvpAssassinationEnabled());
                // Malformed override entries are logged and skipped instead of failing the whole
                // build.
                Map<ResourceLocation, Float> attackOverrides = PostureConfigEntries.entityMultipliers(
                        NeoForgePostureConfig.ATTACK_POSTURE_DAMAGE_MULTIPLIERS.get(), ResourceLocation::tryParse,
                        raw -> LOGGER.warn("Ignoring invalid entity multiplier '{}' in entities.attack_posture_damage_multipliers", raw));
                Map<ResourceLocation, Float> parryOverrides = PostureConfigEntries.entityMultipliers(
                        NeoForgePostureConfig.PARRY_POSTURE_DAMAGE_MULTIPLIERS.get(), ResourceLocation::tryParse,
                        raw -> LOGGER.warn("Ignoring invalid entity multiplier '{}' in entities.parry_posture_damage_multipliers", raw));
                result = new LocalSettings(snapshot, attackOverrides, parryOverrides);
                // Published only after it is fully built, so readers of the volatile field never
                // see a partial object.
                local = result;
            }
        }

        return result;
    }

    public static Snapshot effectiveSnapshot() {
        // Only the logical client on a physical client reads the server's copy; a dedicated server
        // and the integrated server thread use the local config.
        if (!(FMLEnvironment.dist == Dist.CLIENT && EffectiveSide.get() == LogicalSide.CLIENT)) {
            return localSnapshot();
        }

        Snapshot fromServer = remote;

        // Without a received snapshot, the client falls back to CLIENT_FAIL_CLOSED, whose
        // automatic flags are all false.
        return fromServer != null ? fromServer : CLIENT_FAIL_CLOSED;
    }

    public static boolean allows(ResourceLocation id) {
        // Three gates in order: local automatic compatibility, the client-side local blacklist,
        // then the effective snapshot; on a client, the server policy can therefore only narrow
        // what local config allows.
        return isLocalAutomaticCompatibilityEnabled()
                && !isLocalSafetyExcluded(id)
                && effectiveSnapshot().allows(id);
    }

    public static boolean isLocalAutomaticCompatibilityEnabled() {
        // Until invalidateLocal has run once, this reports disabled without touching the config.
        if (!localConfigReady) return false;

        try {
            return NeoForgePostureConfig.AUTOMATIC_COMPATIBILITY.get();
        } catch (IllegalStateException notLoaded) {
            return false;
        }
    }

    /**
     * {@code true} on the client when the local TOML blacklist excludes {@code id} from posture
     * registration.
     */
    public static boolean isLocalSafetyExcluded(ResourceLocation id) {
        // On a physical client, this consults the local TOML blacklist even when a server snapshot
        // is present, so a client can exclude entities the server allows.
        return FMLEnvironment.dist == Dist.CLIENT
                && id != null
                && localSnapshot().entityBlacklist().contains(id);
    }

    /** {@code true} only when the local automatic compatibility gate is enabled. */
    public static boolean hasRegistryCandidates() {
        return isLocalAutomaticCompatibilityEnabled();
    }

    /** {@code true} when {@code id} belongs on this side's current local registration candidate list. */
    public static boolean canRegister(ResourceLocation id) {
        // A null id, a disabled local gate or a client-side local blacklist hit rejects before any
        // snapshot is consulted.
        if (id == null || !isLocalAutomaticCompatibilityEnabled() || isLocalSafetyExcluded(id)) {
            return false;
        }

// An incoming remote snapshot may only deny an already locally eligible entry; it must never
// create gameplay.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            Snapshot serverPolicy = remote;

            // Unlike effectiveSnapshot, which fails closed, a missing server snapshot here leaves
            // the local decision standing; once one arrives, its allows verdict must also agree.
            return serverPolicy == null || serverPolicy.allows(id);
        }

        // A dedicated server decides from its own local snapshot.
        return localSnapshot().allows(id);
    }

    /** Sync a server-authored snapshot into the client mirror. */
    public static void applyRemoteSnapshot(Snapshot snapshot) {
        // Ignored on a dedicated server, so server-side decisions never depend on a mirrored
        // snapshot.
        if (FMLEnvironment.dist == Dist.CLIENT) remote = snapshot;
    }

    public static void clearRemoteSnapshot() {
        // After clearing, the client getters return their false or 0.0 defaults and
        // effectiveSnapshot returns CLIENT_FAIL_CLOSED.
        if (FMLEnvironment.dist == Dist.CLIENT) remote = null;
    }

    private static Set<String> parseNamespaces(List<? extends String> entries, String configPath) {
        Set<String> parsed = new HashSet<>();

        for (String entry : entries) {
            // A null entry becomes empty and is rejected below; surrounding whitespace is trimmed,
            // so " examplemod " is kept as "examplemod".
            String id = entry == null ? "" : entry.trim();
            // Validates the entry as a namespace by parsing it with a fixed path; an entry with
            // its own colon, or with characters a namespace rejects, cannot round-trip as
            // namespace id with path efpi_probe and is dropped.
            ResourceLocation check = ResourceLocation.tryParse(id + ":efpi_probe");

            // Empty entries and entries longer than 128 characters are rejected as well.
            if (id.isEmpty() || id.length() > 128 || check == null
                    || !check.getNamespace().equals(id) || !"efpi_probe".equals(check.getPath())) {
                LOGGER.warn("Ignoring invalid mod ID '{}' in {}", entry, configPath);
                continue;
            }

            parsed.add(id);
        }

        // Duplicates collapse in the HashSet, and the returned set is unmodifiable.
        return Set.copyOf(parsed);
    }

    private NeoForgeServerSettings() {}
}
