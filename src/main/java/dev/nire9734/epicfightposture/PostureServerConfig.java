/*
 * Defines the posture, regeneration, entity and compatibility settings as a Forge config spec, and
 * answers game-logic queries about them through static getters. On each load or reload of this
 * spec, the list entries are parsed into immutable caches held in volatile fields, and bad entries
 * are logged and skipped. On the logical client, several getters read a snapshot received from the
 * server instead of the local spec. Until that snapshot arrives, they read restrictive defaults. A
 * reload also rebuilds the caches and then, on the server thread, sends a sync packet to every
 * connected player.
 */
package dev.nire9734.epicfightposture;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.compat.humanoid.VanillaHumanoidCompat;
import dev.nire9734.epicfightposture.network.BridgeNetwork;
import dev.nire9734.epicfightposture.network.ServerSettingsSyncPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Registered on the mod event bus so that the config Loading and Reloading events reach the static
 * handlers below.
 */
@Mod.EventBusSubscriber(modid = "epicfight_posture_integration", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PostureServerConfig {
	/**
	 * Carried only inside Snapshot; none of the query methods below read it, and the allow and
	 * deny sets decide filtering.
	 */
	public enum CompatibilityFilterMode {
		DENYLIST,
		ALLOWLIST
	}

	private static final Logger LOGGER = LogUtils.getLogger();
	private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

	/**
	 * Fixed values that are not exposed in the config file; they serve as server-side results and
	 * are copied into localSnapshot.
	 */
	private static final float BASE_ATTACK_POSTURE_COEFFICIENT = 0.54F;
	private static final float MINIMUM_POSTURE = 1.0F;
	private static final boolean USE_ARMOR_SCALING = true;

	public static final ForgeConfigSpec.DoubleValue MAXIMUM_POSTURE_MULTIPLIER;
	public static final ForgeConfigSpec.DoubleValue POSTURE_DAMAGE_MULTIPLIER;
	public static final ForgeConfigSpec.DoubleValue PARRY_BASE_MAX_PERCENT;
	public static final ForgeConfigSpec.DoubleValue PARRY_BASE_MIN_PERCENT;
	public static final ForgeConfigSpec.DoubleValue POSTURE_BREAK_RESISTANCE_STEP;
	public static final ForgeConfigSpec.DoubleValue POSTURE_BREAK_RESISTANCE_MAX;
	public static final ForgeConfigSpec.DoubleValue REGEN_DELAY_SECONDS;
	public static final ForgeConfigSpec.DoubleValue REGEN_RATE_PERCENT;

	/**
	 * Raw strings of the form id=multiplier; they are read only through the parsed
	 * entityMultipliers cache.
	 */
	public static final ForgeConfigSpec.ConfigValue<List<? extends String>> POSTURE_MULTIPLIERS;
	public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ENTITY_BLACKLIST;

	public static final ForgeConfigSpec.BooleanValue AUTOMATIC_COMPATIBILITY;
	public static final ForgeConfigSpec.ConfigValue<List<? extends String>> MOD_ALLOWLIST;
	public static final ForgeConfigSpec.ConfigValue<List<? extends String>> MOD_DENYLIST;

	public static final ForgeConfigSpec SPEC;

	// Restrictive settings used on the client until the server has sent its own.
	private static final Snapshot CLIENT_FAIL_CLOSED_DEFAULTS = new Snapshot(
		1.0,
		1.0,
		true,
		Set.of(),
		false,
		false,
		false,
		CompatibilityFilterMode.DENYLIST,
		Set.of(),
		Set.of()
	);

	/**
	 * Each cache is replaced as a whole by an immutable copy, so a reader on another thread sees
	 * either the old or the new collection, never a half-built one. All of them stay empty until
	 * the first Loading event for SPEC.
	 */
	private static volatile Set<ResourceLocation> blacklist = Set.of();
	private static volatile Map<ResourceLocation, Float> entityMultipliers = Map.of();
	private static volatile Set<String> modAllowlist = Set.of();
	private static volatile Set<String> modDenylist = Set.of();
	/**
	 * Null until applyRemoteSnapshot stores one on the physical client; null makes client queries
	 * fall back to CLIENT_FAIL_CLOSED_DEFAULTS.
	 */
	private static volatile Snapshot remoteSnapshot;

	static {
		// Each push and pop pair forms a section in the file, which gives the dotted paths such as
		// compatibility.mod_allowlist used in the parse warnings.
		BUILDER.push("posture");
		MAXIMUM_POSTURE_MULTIPLIER = BUILDER
			.comment(
				"Changes how much maximum Posture mobs have.",
				"1.0 = normal, 0.5 = half, 2.0 = double. Higher values make attack-based guard breaks harder.",
				"Default: 1.0 | Range: 0.1-100.0"
			)
			.defineInRange("maximum_posture_multiplier", 1.0, 0.1, 100.0);
		POSTURE_DAMAGE_MULTIPLIER = BUILDER
			.comment(
				"Changes how much Posture damage attacks deal (not parries).",
				"0.0 = no attack Posture damage, 0.5 = half, 1.0 = normal, 2.0 = double.",
				"Default: 1.0 | Range: 0.0-100.0"
			)
			.defineInRange("posture_damage_multiplier", 1.0, 0.0, 100.0);
		PARRY_BASE_MAX_PERCENT = BUILDER
			.comment(
				"Posture damage from parries against mobs with low base health and armor.",
				"22.0 = up to 22% of maximum Posture per parry, before repeated-break resistance.",
				"The game uses each mob type's original stats, not its current HP or level bonuses.",
				"Default: 22.0 | Range: 0.0-100.0"
			)
			.defineInRange("parry_base_max_percent", 22.0, 0.0, 100.0);
		PARRY_BASE_MIN_PERCENT = BUILDER
			.comment(
				"Posture damage from parries against mobs with high base health and armor.",
				"8.0 = damage approaches 8% of maximum Posture per parry for very tough mobs.",
				"Actual parry damage varies between these two settings, before repeated-break resistance.",
				"Default: 8.0 | Range: 0.0-100.0"
			)
			.defineInRange("parry_base_min_percent", 8.0, 0.0, 100.0);
		POSTURE_BREAK_RESISTANCE_STEP = BUILDER
			.comment(
				"How much harder it becomes to break a mob's Posture after each successful guard break.",
				"0.5 = normal damage before the first break, then 1.5x and 2x resistance.",
				"0.0 = no increase. Higher values make repeated guard breaks harder.",
				"Default: 0.5 | Range: 0.0-100.0"
			)
			.defineInRange("posture_break_resistance_step", 0.5, 0.0, 100.0);
		POSTURE_BREAK_RESISTANCE_MAX = BUILDER
			.comment(
				"Maximum resistance a mob can build up from repeated guard breaks.",
				"2.0 = up to twice as much Posture damage is needed for another break.",
				"This resistance reduces Posture damage from both attacks and parries.",
				"Default: 2.0 | Range: 1.0-100.0"
			)
			.defineInRange("posture_break_resistance_max", 2.0, 1.0, 100.0);
		BUILDER.pop();

		BUILDER.push("regeneration");
		REGEN_DELAY_SECONDS = BUILDER
			.comment(
				"Seconds a mob must go without taking Posture damage before regeneration starts.",
				"Does not affect the separate 3-second recovery after a guard break.",
				"Default: 15.0 | Range: 0.0-60.0"
			)
			.defineInRange("delay_seconds", 15.0, 0.0, 60.0);
		REGEN_RATE_PERCENT = BUILDER
			.comment(
				"How much maximum Posture a mob regenerates each second after the delay.",
				"2.0 = 2% per second. 0.0 disables normal regeneration (not guard-break recovery).",
				"Default: 2.0 | Range: 0.0-100.0"
			)
			.defineInRange("percent_per_second", 2.0, 0.0, 100.0);
		BUILDER.pop();

		BUILDER.push("entities");
		POSTURE_MULTIPLIERS = BUILDER
			.comment(
				"Override maximum Posture for specific mob types.",
				"Format: [\"modid:mob_id=multiplier\"]. Replaces the global setting for that mob.",
				"Default: [] | Multiplier range: 0.01-100.0",
				"Example: [\"cataclysm:ignis=0.25\"] (Ignis has 25% of normal maximum Posture)"
			)
			.defineListAllowEmpty(
				"posture_multipliers",
				List.of(),
				value -> value instanceof String
			);
		ENTITY_BLACKLIST = BUILDER
			.comment(
				"Mobs excluded from this mod's Posture system and Posture bar.",
				"Does not remove existing Epic Fight patches or change the mob's normal behavior.",
				"Default: []",
				"Example: [\"minecraft:zombie\"]"
			)
			.defineListAllowEmpty("entity_blacklist", List.of(), value -> value instanceof String);
		BUILDER.pop();

		BUILDER.push("compatibility");
		AUTOMATIC_COMPATIBILITY = BUILDER
			.comment(
				"Automatically add Posture support to compatible mobs without an Epic Fight patch.",
				"false = only mobs already supported by Epic Fight or another addon can use Posture.",
				"Default: true"
			)
			.define("automatic_compatibility", true);
		MOD_ALLOWLIST = BUILDER
			.comment(
				"Only automatically add Posture support to mobs from these mods.",
				"[] = allow all mods. Does not restrict mobs with existing Epic Fight patches.",
				"Vanilla Minecraft mobs are not restricted by this list.",
				"Default: []",
				"Example: [\"cataclysm\", \"irons_spellbooks\"]"
			)
			.defineListAllowEmpty("mod_allowlist", List.of(), value -> value instanceof String);
		MOD_DENYLIST = BUILDER
			.comment(
				"Do not automatically add Posture support to mobs from these mods.",
				"Overrides mod_allowlist. Existing Epic Fight patches are not disabled.",
				"Vanilla Minecraft mobs are not restricted by this list.",
				"Default: []",
				"Example: [\"some_mod\"]"
			)
			.defineListAllowEmpty("mod_denylist", List.of(), value -> value instanceof String);
		BUILDER.pop();

		// Must run after every define, since values defined after build would not belong to SPEC.
		SPEC = BUILDER.build();
	}

	/**
	 * On the client this is the server's value, or 1.0 before sync; elsewhere it is the local spec
	 * value. The double cast unboxes the Double and then narrows it to float.
	 */
	public static float globalMultiplier() {
		Snapshot snapshot = effectiveClientSnapshot();
		return (float) (double) (snapshot != null
			? snapshot.globalMultiplier()
			: MAXIMUM_POSTURE_MULTIPLIER.get()
		);
	}

	/**
	 * A per-entity entry replaces the global multiplier rather than scaling it: with
	 * cataclysm:ignis=0.25 and a global 2.0, Ignis gets 0.25. This method reads only the local
	 * cache and spec, never the remote snapshot.
	 */
	public static float maximumPostureMultiplier(ResourceLocation entityId) {
		Float override = entityId == null ? null : entityMultipliers.get(entityId);
		return override != null ? override : (float) (double) MAXIMUM_POSTURE_MULTIPLIER.get();
	}

	/**
	 * Default 0.54 times 1.0 gives 0.54; a multiplier of 0.5 gives 0.27, and 0.0 turns attack
	 * posture damage off.
	 */
	public static float attackPostureCoefficient() {
		return BASE_ATTACK_POSTURE_COEFFICIENT * (float) (double) POSTURE_DAMAGE_MULTIPLIER.get();
	}

	/**
	 * Percent to fraction, e.g. 22.0 becomes 0.22.
	 */
	public static float parryBaseMaxFraction() {
		return (float) (double) PARRY_BASE_MAX_PERCENT.get() / 100.0F;
	}

	public static float parryBaseMinFraction() {
		return (float) (double) PARRY_BASE_MIN_PERCENT.get() / 100.0F;
	}

	public static float postureBreakResistanceStep() {
		return (float) (double) POSTURE_BREAK_RESISTANCE_STEP.get();
	}

	public static float postureBreakResistanceMax() {
		return (float) (double) POSTURE_BREAK_RESISTANCE_MAX.get();
	}

	public static float postureRegenDelaySeconds() {
		return (float) (double) REGEN_DELAY_SECONDS.get();
	}

	/**
	 * E.g. the default 2.0 percent becomes 0.02 of maximum posture per second.
	 */
	public static float postureRegenFractionPerSecond() {
		return (float) (double) REGEN_RATE_PERCENT.get() / 100.0F;
	}

	public static float minimumPosture() {
		Snapshot snapshot = effectiveClientSnapshot();
		return snapshot != null ? (float) (double) snapshot.minimumPosture() : MINIMUM_POSTURE;
	}

	public static boolean useArmorScaling() {
		Snapshot snapshot = effectiveClientSnapshot();
		return snapshot != null ? snapshot.useArmorScaling() : USE_ARMOR_SCALING;
	}

	/**
	 * A snapshot counts as enabled only when all three flags are true. localSnapshot fills all
	 * three from the one config boolean, while the fail-closed defaults set all three to false, so
	 * automatic compatibility stays off on the client until the server's settings arrive.
	 */
	public static boolean automaticCompatibilityEnabled() {
		Snapshot snapshot = effectiveClientSnapshot();
		if (snapshot != null) {
			return snapshot.enableVanillaHumanoidCompatibility()
				&& snapshot.enableExtendedHumanoidCompatibility()
				&& snapshot.enableVanillaSpiderCompatibility();
		}
		return AUTOMATIC_COMPATIBILITY.get();
	}

	/**
	 * These three per-category checks all delegate to the single combined toggle.
	 */
	public static boolean vanillaHumanoidCompatibilityEnabled() {
		return automaticCompatibilityEnabled();
	}

	public static boolean extendedHumanoidCompatibilityEnabled() {
		return automaticCompatibilityEnabled();
	}

	public static boolean vanillaSpiderCompatibilityEnabled() {
		return automaticCompatibilityEnabled();
	}

	/**
	 * Vanilla entities skip the mod lists but still need the global toggle. The deny list wins
	 * over the allow list, and an empty allow list admits every namespace. Example: allow
	 * {cataclysm}, deny {} gives true for cataclysm:ignis and false for other:mob; adding
	 * cataclysm to deny makes both false.
	 */
	public static boolean isAutomaticCompatibilityAllowed(ResourceLocation entityId) {
		if (entityId == null || !automaticCompatibilityEnabled()) return false;
		if ("minecraft".equals(entityId.m_135827_())) return true;
		Snapshot snapshot = effectiveClientSnapshot();
		Set<String> allow = snapshot != null ? snapshot.modAllowlist() : modAllowlist;
		Set<String> deny = snapshot != null ? snapshot.modDenylist() : modDenylist;
		String namespace = entityId.m_135827_();

		return !deny.contains(namespace) && (allow.isEmpty() || allow.contains(namespace));
	}

	public static boolean isExplicitlyBlacklisted(ResourceLocation entityId) {
		if (entityId == null) return false;
		Snapshot snapshot = effectiveClientSnapshot();
		return snapshot != null ? snapshot.entityBlacklist().contains(entityId) : blacklist.contains(entityId);
	}

	/**
	 * Also counts an entity as blacklisted when VanillaHumanoidCompat.isRegisteredByEfpi reports
	 * it and isCompatibilityEnabled reports false for it.
	 */
	public static boolean isBlacklisted(ResourceLocation entityId) {
		if (entityId == null) return false;
		if (isExplicitlyBlacklisted(entityId)) return true;
		return VanillaHumanoidCompat.isRegisteredByEfpi(entityId)
			&& !VanillaHumanoidCompat.isCompatibilityEnabled(entityId);
	}

	/**
	 * Built from the current spec and caches, so its lists are empty if called before the first
	 * Loading event. The filter mode is derived as ALLOWLIST only when the allow set is non-empty.
	 */
	public static Snapshot localSnapshot() {
		boolean automatic = AUTOMATIC_COMPATIBILITY.get();
		return new Snapshot(
			MAXIMUM_POSTURE_MULTIPLIER.get(),
			(double) MINIMUM_POSTURE,
			USE_ARMOR_SCALING,
			blacklist,
			automatic,
			automatic,
			automatic,
			modAllowlist.isEmpty()
				? CompatibilityFilterMode.DENYLIST
				: CompatibilityFilterMode.ALLOWLIST,
			modAllowlist,
			modDenylist
		);
	}

	/**
	 * A no-op on a dedicated server, so server-side queries there always use local values.
	 */
	public static void applyRemoteSnapshot(Snapshot snapshot) {
		if (FMLEnvironment.dist == Dist.CLIENT) {
			remoteSnapshot = snapshot;
		}
	}

	/**
	 * After clearing, client queries fall back to the fail-closed defaults until another snapshot
	 * is applied.
	 */
	public static void clearRemoteSnapshot() {
		if (FMLEnvironment.dist == Dist.CLIENT) remoteSnapshot = null;
	}

	@SubscribeEvent
	public static void onConfigLoading(ModConfigEvent.Loading event) {
		// The event can carry a config with a different spec, so only events for SPEC refresh the
		// caches.
		if (event.getConfig().getSpec() == SPEC) refreshCachedSettings();
	}

	@SubscribeEvent
	public static void onConfigReloading(ModConfigEvent.Reloading event) {
		if (event.getConfig().getSpec() == SPEC) {
			// The caches are refreshed before the broadcast so that the packet is built from the
			// reloaded values.
			refreshCachedSettings();
			synchronizeReloadedSettings();
		}
	}

	/**
	 * The four fields are assigned one after another, so a concurrent reader may briefly see a new
	 * blacklist alongside old multipliers or mod lists.
	 */
	private static void refreshCachedSettings() {
		blacklist = parseEntityBlacklist();
		entityMultipliers = parseEntityMultipliers();
		modAllowlist = parseModIds(MOD_ALLOWLIST.get(), "compatibility.mod_allowlist");
		modDenylist = parseModIds(MOD_DENYLIST.get(), "compatibility.mod_denylist");
	}

	private static Set<ResourceLocation> parseEntityBlacklist() {
		Set<ResourceLocation> parsed = new HashSet<>();
		for (String rawId : ENTITY_BLACKLIST.get()) {
			// A null entry is parsed as empty text; any null result from parsing is logged and the
			// entry is skipped.
			ResourceLocation entityId = ResourceLocation.m_135820_(rawId == null ? "" : rawId.trim());
			if (entityId == null) {
				LOGGER.warn("Ignoring invalid entity ID '{}' in entities.entity_blacklist", rawId);
				continue;
			}
			parsed.add(entityId);
		}
		// Duplicate IDs collapse into one, and the returned set is immutable.
		return Set.copyOf(parsed);
	}

	private static Map<ResourceLocation, Float> parseEntityMultipliers() {
		Map<ResourceLocation, Float> parsed = new HashMap<>();
		for (String rawEntry : POSTURE_MULTIPLIERS.get()) {
			String entry = rawEntry == null ? "" : rawEntry.trim();
			// Splits at the last '=', so "cataclysm:ignis=0.25" yields id cataclysm:ignis and
			// value 0.25. A missing '=' gives -1 and a leading '=' gives 0; both fail the check,
			// as does a trailing '='.
			int separator = entry.lastIndexOf('=');
			if (separator <= 0 || separator == entry.length() - 1) {
				LOGGER.warn(
					"Ignoring invalid entity multiplier '{}' in entities.posture_multipliers",
					rawEntry);
				continue;
			}
			ResourceLocation entityId = ResourceLocation.m_135820_(entry.substring(0, separator).trim());
			float multiplier;
			try {
				multiplier = Float.parseFloat(entry.substring(separator + 1).trim());
			} catch (NumberFormatException exception) {
				// An unparseable number becomes NaN so the single range check below rejects it
				// along with non-finite and out-of-range values.
				multiplier = Float.NaN;
			}
			if (entityId == null
				|| !Float.isFinite(multiplier)
				|| multiplier < 0.01F
				|| multiplier > 100.0F) {
				LOGGER.warn(
					"Ignoring invalid entity multiplier '{}' in entities.posture_multipliers",
					rawEntry);
				continue;
			}
			// If the same entity appears twice, the later valid entry overwrites the earlier one.
			parsed.put(entityId, multiplier);
		}
		return Map.copyOf(parsed);
	}

	private static Set<String> parseModIds(List<? extends String> rawIds, String configPath) {
		Set<String> parsed = new HashSet<>();
		for (String rawId : rawIds) {
			String modId = rawId == null ? "" : rawId.trim();
			// An ID is kept only if appending ":efpi_probe" parses back to exactly that namespace
			// and path, so "cataclysm" passes. Text containing ':' splits differently or fails to
			// parse, and is rejected.
			ResourceLocation probe = ResourceLocation.m_135820_(modId + ":efpi_probe");
			if (modId.isEmpty()
				|| probe == null
				|| !modId.equals(probe.m_135827_())
				|| !"efpi_probe".equals(probe.m_135815_())) {
				LOGGER.warn("Ignoring invalid mod ID '{}' in {}", rawId, configPath);
				continue;
			}
			parsed.add(modId);
		}
		return Set.copyOf(parsed);
	}

	private static void synchronizeReloadedSettings() {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		// With no running server there are no players to update.
		if (server == null) return;
		// Runs on the server thread; one packet is built and the same instance is sent to each
		// player in the server's player collection.
		server.execute(() -> {
			ServerSettingsSyncPacket packet = ServerSettingsSyncPacket.current();
			for (ServerPlayer player : server.m_6846_().m_11314_()) {
				BridgeNetwork.sendPlayer(player, packet);
			}
		});
	}

	private static Snapshot effectiveClientSnapshot() {
		// Returns null on a dedicated server and on the logical server side inside a client, so
		// server logic there reads local values.
		if (FMLEnvironment.dist != Dist.CLIENT) return null;
		try {
			if (EffectiveSide.get() != LogicalSide.CLIENT) return null;
		} catch (Throwable ignored) {
			return null;
		}
		Snapshot snapshot = remoteSnapshot;
		return snapshot != null ? snapshot : CLIENT_FAIL_CLOSED_DEFAULTS;
	}

	/**
	 * The two numeric components are boxed Doubles so that null can be passed and replaced by a
	 * default in the compact constructor.
	 */
	public record Snapshot(
		Double globalMultiplier,
		Double minimumPosture,
		boolean useArmorScaling,
		Set<ResourceLocation> entityBlacklist,
		boolean enableVanillaHumanoidCompatibility,
		boolean enableExtendedHumanoidCompatibility,
		boolean enableVanillaSpiderCompatibility,
		CompatibilityFilterMode compatibilityFilterMode,
		Set<String> modAllowlist,
		Set<String> modDenylist
	) {
		public Snapshot {
			// Null inputs are normalised: numbers default to 1.0, sets to empty, and the mode to
			// DENYLIST. Set.copyOf stores an immutable copy and throws on null elements.
			globalMultiplier = globalMultiplier == null ? 1.0 : globalMultiplier;
			minimumPosture = minimumPosture == null ? 1.0 : minimumPosture;
			entityBlacklist = entityBlacklist == null ? Set.of() : Set.copyOf(entityBlacklist);
			compatibilityFilterMode = compatibilityFilterMode == null
				? CompatibilityFilterMode.DENYLIST
				: compatibilityFilterMode;
			modAllowlist = modAllowlist == null ? Set.of() : Set.copyOf(modAllowlist);
			modDenylist = modDenylist == null ? Set.of() : Set.copyOf(modDenylist);
		}
	}

	/**
	 * Private constructor; the class is used only through its static members.
	 */
	private PostureServerConfig() {
	}
}
