/*
 * Connects the posture system to NeoForge server events. Player hits on entities feed posture,
 * entity ticks drive the engines and periodic sync, and execution start events are passed on to
 * the mob engine. Non-player targets use a PostureEngine backed by NeoForgeHost. Player targets
 * use a PvpPostureEngine whose enabled flag, settings and stun armor come from method references.
 * One EpicFightDefenseHooks wraps both engines for parries. register must run before any of this
 * happens. It does work only on its first call and also registers the sync and coverage handlers.
 */
package dev.nire9734.epicfightposture;

import com.mojang.logging.LogUtils;

import dev.nire9734.epicfightposture.neoforge.NeoForgePostureConfig;
import dev.nire9734.epicfightposture.neoforge.NeoForgePostureCoverage;
import dev.nire9734.epicfightposture.neoforge.NeoForgeServerSettings;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeAutoCompatibility;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeLightweightSpiderPatch;
import dev.nire9734.epicfightposture.neoforge.compat.NeoForgeSpiderExecutionSupport;
import dev.nire9734.epicfightposture.neoforge.network.NeoForgePostureSync;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.shelmarow.combat_evolution.ai.CEHumanoidPatch;
import net.shelmarow.combat_evolution.ai.iml.CustomExecuteEntity;
import net.shelmarow.combat_evolution.api.event.OnExecutionStartEvent;
import net.shelmarow.combat_evolution.execution.ExecutionHandler;

import org.slf4j.Logger;

import yesman.epicfight.registry.entries.EpicFightAttributes;
import yesman.epicfight.skill.guard.GuardSkill;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.StunType;

public final class NeoForgePostureServerEvents {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One engine serves all non-player entities, and NeoForgeHost supplies its entity reads,
     * settings and side effects.
     */
    private static final PostureEngine<LivingEntity> ENGINE = new PostureEngine<>(new NeoForgeHost());
    /**
     * The enabled flag, settings and stun armor are passed as method references rather than
     * values, and pvpSettings builds a new Settings from config each time it is called.
     */
    private static final PvpPostureEngine<Player> PVP = new PvpPostureEngine<>(new EpicFightPvpHost(
            NeoForgeServerSettings::serverPvpEnabled,
            NeoForgePostureServerEvents::pvpSettings,
            NeoForgePostureServerEvents::pvpStunArmor));
    /**
     * Uses the same two engines and the same impact calculation as onDamage, so parries and plain
     * hits act on the same posture.
     */
    private static final EpicFightDefenseHooks DEFENSE =
            new EpicFightDefenseHooks(ENGINE, PVP, NeoForgeCompatibilityDamage::calculateBaseImpact);
    /**
     * Read and written only inside the synchronized register, so concurrent callers cannot add the
     * listeners twice.
     */
    private static boolean registered;

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        // The Post damage event carries the damage actually applied, which onDamage reads through
        // getNewDamage.
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class,
                event -> HookGuard.run("damage", () -> onDamage(event)));
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class,
                event -> HookGuard.run("tick", () -> onTick(event)));
        NeoForge.EVENT_BUS.addListener(OnExecutionStartEvent.class,
                event -> HookGuard.run("execution start", () -> onExecutionStart(event)));
        NeoForgePostureSync.register();
        NeoForgePostureCoverage.register();
    }

    private static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity mob = event.getEntity();
        // Client-side copies are ignored, so posture is only tracked on the server.
        if (mob == null || !(mob.level() instanceof ServerLevel)) return;

        // Only player attackers build posture. Self-damage is ignored, as are pairs that
        // ExecutionRange does not allow.
        Entity attacker = GuardSkill.getOffender(event.getSource());
        if (!(attacker instanceof Player) || attacker == mob
                || !ExecutionRange.allowsExecution(attacker, mob)) return;

        // Zero, negative, NaN or infinite damage adds nothing, and the same holds for the derived
        // impact.
        float loss = event.getNewDamage();
        if (!Float.isFinite(loss) || loss <= 0f) return;
        float impact = NeoForgeCompatibilityDamage.calculateBaseImpact(event.getSource(), loss);
        if (!Float.isFinite(impact) || impact <= 0f) return;

        // Example: with max health 20, a mob left at 5 after an 18-point hit gives 5 + 18 = 23,
        // which is capped to 20, because overkill can push health plus loss above the maximum.
        float maxHealth = mob.getMaxHealth();
        // Health before the hit, capped at max health.
        float before = Math.min(maxHealth, mob.getHealth() + loss);
        // Player defenders go to the PvP engine and all others to the mob engine, with the same
        // four numbers.
        if (mob instanceof Player defender) {
            PVP.onHit(defender, before, maxHealth, loss, impact);
        } else {
            ENGINE.applyAttack(mob, before, maxHealth, loss, impact);
        }
    }

    private static void onTick(EntityTickEvent.Post event) {
        // Only living entities in a server level are ticked.
        if (!(event.getEntity() instanceof LivingEntity mob) || !(mob.level() instanceof ServerLevel)) return;
        if (mob instanceof Player player) {
            PVP.tick(player);
            NeoForgePostureSync.syncPeriodic(player, PVP.snapshot(player));
        } else if (ENGINE.tick(mob)) {
            NeoForgePostureSync.syncPeriodic(mob, stateForSync(mob));
        }
    }

    /**
     * Exposes the shared hooks, so callers work on the same engines as the event handlers.
     */
    public static EpicFightDefenseHooks defenseHooks() { return DEFENSE; }
    public static void onParried(LivingEntity attacker, LivingEntity defender, DamageSource source, float damage) {
        DEFENSE.onParried(attacker, defender, source, damage);
    }

    private static void onExecutionStart(OnExecutionStartEvent event) {
        // A cancelled execution leaves posture untouched, and only targets whose original entity
        // is living reach the engine.
        if (event.isCanceled()) return;
        if (event.getTarget().getOriginal() instanceof LivingEntity mob) ENGINE.onExecutionStart(mob);
    }

    /**
     * For mobs this differs from stateForTracking only in the false flag passed to
     * ENGINE.snapshot. Players get the same PvP snapshot from both methods.
     */
    public static PostureEngine.SyncState stateForSync(LivingEntity mob) {
        return mob instanceof Player player ? PVP.snapshot(player) : ENGINE.snapshot(mob, false);
    }

    public static PostureEngine.SyncState stateForTracking(LivingEntity mob) {
        return mob instanceof Player player ? PVP.snapshot(player) : ENGINE.snapshot(mob, true);
    }

    /**
     * Drops the entity's state from whichever engine owns it, picked by whether it is a player.
     */
    public static void forget(LivingEntity mob) {
        if (mob instanceof Player player) PVP.forget(player);
        else ENGINE.forget(mob, false);
    }

    private static boolean canReceive(LivingEntity mob) {
        return PostureDeathSafety.canReceivePosture(mob.isAlive(), mob.getHealth());
    }

    private static ResourceLocation entityTypeId(LivingEntity mob) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
    }

    /**
     * Any Throwable from the capability lookup, linkage errors included, becomes null, so callers
     * treat the entity as unpatched.
     */
    private static LivingEntityPatch<?> getPatch(LivingEntity mob) {
        try {
            return EpicFightCapabilities.getEntityPatch(mob, LivingEntityPatch.class);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Installs the fallback neutralize animation first, so a custom humanoid that lacked one can
     * still qualify here.
     */
    private static boolean hasDistinctNeutralize(LivingEntityPatch<?> patch) {
        if (patch == null) return false;
        NeoForgeMissingHumanoidNeutralize.installIfNeeded(patch);
        return PostureExecutionEligibility.hasDistinctNeutralize(patch);
    }

    /**
     * Active means a distinct neutralize exists and the guard break state is currently on. A null
     * patch gives false.
     */
    private static boolean isActiveNeutralize(LivingEntityPatch<?> patch) {
        return hasDistinctNeutralize(patch) && PostureExecutionEligibility.isGuardBreakActive(patch);
    }

    /**
     * Config is read again on every call. Percent values are divided by 100 into fractions, so
     * 25.0 becomes 0.25, and the regen delay goes from seconds through
     * PostureBalance.regenDelayTicks.
     */
    private static PostureSettings currentSettings() {
        return new PostureSettings(
                NeoForgePostureConfig.PARRY_BASE_MAX_PERCENT.get().floatValue() / 100f,
                NeoForgePostureConfig.PARRY_BASE_MIN_PERCENT.get().floatValue() / 100f,
                NeoForgePostureConfig.POSTURE_BREAK_RESISTANCE_STEP.get().floatValue(),
                NeoForgePostureConfig.POSTURE_BREAK_RESISTANCE_MAX.get().floatValue(),
                PostureBalance.regenDelayTicks(NeoForgePostureConfig.REGEN_DELAY_SECONDS.get().floatValue()),
                NeoForgePostureConfig.REGEN_PERCENT_PER_SECOND.get().floatValue() / 100f,
                NeoForgePostureConfig.GUARD_POSTURE_DAMAGE_ENABLED.get(),
                NeoForgePostureConfig.GUARD_POSTURE_DAMAGE_MULTIPLIER.get().floatValue(),
                NeoForgePostureConfig.PROJECTILE_DEFENSE_POSTURE_MULTIPLIER.get().floatValue());
    }

    private NeoForgePostureServerEvents() {
    }

    /**
     * The regen delay is turned from seconds into ticks at 20 per second and truncated by the int
     * cast. For example, 2.5 gives 50 ticks and 0.04 gives 0.
     */
    private static PvpPostureEngine.Settings pvpSettings() {
        return new PvpPostureEngine.Settings(
                NeoForgePostureConfig.PVP_MAX.get().floatValue(),
                (int) (NeoForgePostureConfig.PVP_REGEN_DELAY.get() * 20.0),
                NeoForgePostureConfig.PVP_HIT_COEFFICIENT.get().floatValue(),
                NeoForgePostureConfig.PVP_GUARD_ATTACKER.get().floatValue(),
                NeoForgePostureConfig.PVP_GUARD_DEFENDER.get().floatValue(),
                NeoForgePostureConfig.PVP_IMPACT_ATTACKER.get().floatValue(),
                NeoForgePostureConfig.PVP_IMPACT_DEFENDER.get().floatValue(),
                NeoForgePostureConfig.PVP_PARRY_ATTACKER.get().floatValue(),
                NeoForgePostureConfig.PVP_ARMOR_DIVISOR.get().floatValue(),
                NeoForgePostureConfig.PVP_PROJECTILE_MULTIPLIER.get().floatValue());
    }

    /**
     * A player without the stun armor attribute counts as having 0.
     */
    private static double pvpStunArmor(Player player) {
        AttributeInstance attribute = player.getAttribute(EpicFightAttributes.STUN_ARMOR);
        return attribute == null ? 0.0 : attribute.getValue();
    }

    /**
     * The mob engine's view of a NeoForge entity: reads, eligibility, neutralize application, sync
     * and telemetry.
     */
    private static final class NeoForgeHost implements PostureHost<LivingEntity> {
        @Override public boolean isServerEntity(LivingEntity mob) { return mob.level() instanceof ServerLevel; }
        @Override public boolean isAlive(LivingEntity mob) { return mob.isAlive(); }
        @Override public float health(LivingEntity mob) { return mob.getHealth(); }
        @Override public int tickCount(LivingEntity mob) { return mob.tickCount; }
        @Override public int entityId(LivingEntity mob) { return mob.getId(); }
        /**
         * Applies the same settings check that installIfNeeded uses before touching a provider.
         */
        @Override public boolean isBlacklisted(LivingEntity mob) {
            return NeoForgeServerSettings.localSnapshot().blocksPosture(
                    entityTypeId(mob), NeoForgeAutoCompatibility.isOwnedByEfpi(mob.getType()));
        }

        @Override
        public boolean isEligible(LivingEntity mob) {
            // Players are never eligible here, because they are handled by the PvP engine.
            // Exclusions are checked in order (not alive, blacklisted, CE-owned patch), and only
            // the first match is recorded.
            if (mob instanceof Player) return false;
            LivingEntityPatch<?> patch = getPatch(mob);
            PostureExecutionEligibility.Reason exclusion = null;
            if (!canReceive(mob)) exclusion = PostureExecutionEligibility.Reason.TARGET_NOT_ALIVE;
            else if (isBlacklisted(mob)) exclusion = PostureExecutionEligibility.Reason.ENTITY_BLACKLISTED;
            else if (patch instanceof CEHumanoidPatch) exclusion = PostureExecutionEligibility.Reason.CE_OWNED_PATCH;
            // Any failure in install, the spider check or evaluation makes the mob ineligible and
            // is reported to coverage.
            try {
                // Only install the fallback neutralize animation for entities that are not excluded.
                if (exclusion == null && patch != null) NeoForgeMissingHumanoidNeutralize.installIfNeeded(patch);
                // Lightweight spider patches additionally need explicit execution support.
                boolean spiderCompatible = !(patch instanceof NeoForgeLightweightSpiderPatch)
                        || NeoForgeSpiderExecutionSupport.isCompatible(patch);
                // Evaluate receives whether the patch is present and initialized, and whether it
                // is a CustomExecuteEntity, alongside the exclusion and the spider result.
                PostureExecutionEligibility.Result result = PostureExecutionEligibility.evaluate(
                        patch,
                        patch != null && !patch.uninitialized(),
                        patch instanceof CustomExecuteEntity,
                        exclusion,
                        spiderCompatible);
                try {
                    NeoForgePostureCoverage.observe(mob, patch, result);
                } catch (RuntimeException | LinkageError ignored) {
                    // Never let optional telemetry alter the execution eligibility decision.
                }
                return result.supported();
            } catch (Throwable ignored) {
                try { NeoForgePostureCoverage.observeEligibilityFailure(mob, patch); }
                catch (Throwable ignoredAccounting) { }
                return false;
            }
        }

        @Override
        public boolean isExecuting(LivingEntity mob) {
            // Passes the mob as both arguments. Any failure counts as not executing.
            try { return ExecutionHandler.isExecutingTarget(mob, mob); }
            catch (Throwable ignored) { return false; }
        }

        @Override public PostureInputs liveInputs(LivingEntity mob) {
            return NeoForgeEntityAttributeAdapter.liveInputs(mob);
        }

        /**
         * Uses the type's default attribute values where the type has a default supplier,
         * otherwise this mob's base values, so modifiers on this mob do not shift the reference.
         * PostureBalance.innateAttributeValue chooses among the type default, the mob's base and
         * the fallback.
         */
        @Override public float innateEffectiveHealth(LivingEntity mob) {
            AttributeSupplier defaults = null;
            try {
                EntityType<? extends LivingEntity> type = mob.getType();
                // A failed lookup leaves defaults null, so only per-mob base values and fallbacks
                // are used.
                if (DefaultAttributes.hasSupplier(type)) defaults = DefaultAttributes.getSupplier(type);
            } catch (RuntimeException ignored) { }
            // Max health falls back to the current max health, while armor and toughness fall back
            // to 0.
            float hp = baseline(mob, defaults, Attributes.MAX_HEALTH, mob.getMaxHealth());
            float armor = baseline(mob, defaults, Attributes.ARMOR, 0f);
            float toughness = baseline(mob, defaults, Attributes.ARMOR_TOUGHNESS, 0f);
            return PostureBalance.referenceEffectiveHealth(hp, armor, toughness);
        }

        @Override public void stopUsingItem(LivingEntity mob) { if (mob.isUsingItem()) mob.stopUsingItem(); }

        @Override
        public PostureHost.NeutralizeResult applyNeutralize(LivingEntity mob) {
            LivingEntityPatch<?> patch = getPatch(mob);
            if (patch == null) return PostureHost.NeutralizeResult.failure("PATCH_MISSING");
            if (!hasDistinctNeutralize(patch)) return PostureHost.NeutralizeResult.failure("NEUTRALIZE_MISSING");
            try {
                boolean applied = patch.applyStun(StunType.NEUTRALIZE, 0f);
                if (applied && isActiveNeutralize(patch)) {
                    return PostureHost.NeutralizeResult.success();
                }
                // If the stun was applied but is not active, the code is ANIMATION_NOT_ACTIVE. If
                // it was not applied, the code is STUN_NOT_APPLIED.
                return PostureHost.NeutralizeResult.failure(applied ? "ANIMATION_NOT_ACTIVE" : "STUN_NOT_APPLIED");
            } catch (Throwable failure) {
                // Exceptions are logged with the type id, UUID and patch class, and the reason
                // code gets the exception's simple class name.
                LOGGER.warn("EFPI neutralize threw for {} ({}) using patch {}",
                        entityTypeId(mob), mob.getUUID(), patch.getClass().getName(), failure);
                return PostureHost.NeutralizeResult.failure("STUN_EXCEPTION:" + failure.getClass().getSimpleName());
            }
        }

        @Override public boolean isNeutralizeActive(LivingEntity mob) {
            // A missing patch gives false.
            return isActiveNeutralize(getPatch(mob));
        }

        @Override public void syncNow(LivingEntity mob) {
            // Sends the same state that stateForSync gives, which for mobs is the snapshot with
            // the false flag.
            NeoForgePostureSync.syncNow(mob, stateForSync(mob));
        }

        @Override public void syncRemove(LivingEntity mob) { NeoForgePostureSync.removeNow(mob); }

        @Override
        public void observeExecution(LivingEntity mob, String stage) {
            NeoForgePostureCoverage.observeExecution(mob, stage);
        }

        @Override
        public void observeGuardBreak(LivingEntity mob, boolean active, String failureReason) {
            NeoForgePostureCoverage.observeGuardBreak(mob, active, failureReason);
        }

        @Override public PostureSettings settings() { return currentSettings(); }

        /**
         * The base coefficient is 0.75, scaled per entity type. For example, a multiplier of 2
         * gives 1.5.
         */
        @Override public float attackCoefficient(LivingEntity mob) {
            return PostureTuning.BASE_ATTACK_POSTURE_COEFFICIENT
                    * NeoForgeServerSettings.attackPostureDamageMultiplier(entityTypeId(mob));
        }

        /**
         * Unlike the attack coefficient, the per-type multiplier here has no base factor.
         */
        @Override public float parryMultiplier(LivingEntity mob) {
            return NeoForgeServerSettings.parryPostureDamageMultiplier(entityTypeId(mob));
        }

        /**
         * NaN marks a missing value: either the mob has no instance of the attribute, or there is
         * no supplier entry for it.
         */
        private static float baseline(LivingEntity mob, AttributeSupplier defaults,
                                      Holder<Attribute> attribute,
                                      float fallback) {
            AttributeInstance current = mob.getAttribute(attribute);
            float originalBase = current == null ? Float.NaN : (float) current.getBaseValue();
            float typeDefault = defaults != null && defaults.hasAttribute(attribute)
                    ? (float) defaults.getBaseValue(attribute) : Float.NaN;
            return PostureBalance.innateAttributeValue(typeDefault, originalBase, fallback);
        }
    }
}
