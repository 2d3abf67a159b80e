/*
 * Routes Epic Fight's guard, parry and stamina callbacks into two posture engines. Non-player
 * attackers go to the mob engine, and player attackers go to the PvP engine when the execution
 * gate allows it. payGuard may swap Epic Fight's stamina cost for a PvP cost and pays it through
 * the caller's callback while a thread-local Payment is set. observePaymentPredicate, called
 * during that callback, marks the Payment when the stamina predicate fails. The PvP engine then
 * settles the guard from the stamina before payment, the paid flag and that mark, and glue
 * failures fall back to native behaviour.
 */
package dev.nire9734.epicfightposture;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.guard.ImpactGuardSkill;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * Bridges Epic Fight's parry/guard callbacks into the posture engines.
 */
public final class EpicFightDefenseHooks {
    @FunctionalInterface
    public interface ImpactResolver {
        float resolve(DamageSource source, float damage);
    }

    @FunctionalInterface
    public interface NativePayment {
        boolean pay(float cost);
    }

    @FunctionalInterface
    public interface NativeStaminaSetter {
        void set(float stamina);
    }

    public static boolean observePaymentPredicate(Skill.Resource.ResourcePredicate predicate,
                                                  SkillContainer container, PlayerPatch<?> patch,
                                                  boolean allowed) {
        // Only record a failed stamina check made inside our own payment callback for the
        // same patch and skill; the result itself is always passed through unchanged.
        Payment payment = PAYMENT.get();
        // The identity checks on patch and skill stop a predicate evaluated for another player or
        // skill during the same payment from marking this one.
        if (payment != null && payment.patch == patch && payment.skill == container.getSkill()
            && predicate == Skill.Resource.STAMINA.predicate && !allowed) {
            payment.staminaRejected = true;
        }
        return allowed;
    }

    /**
     * Set only while the native payment callback in payGuard runs. Because it is per thread,
     * payments on different threads never see each other.
     */
    private static final ThreadLocal<Payment> PAYMENT = new ThreadLocal<>();

    private static final class Payment {
        final ServerPlayerPatch patch;
        final Skill skill;

        /**
         * Starts false, is set to true only by observePaymentPredicate, and is read after the
         * payment callback returns.
         */
        boolean staminaRejected;

        Payment(ServerPlayerPatch patch, Skill skill) {
            this.patch = patch;
            this.skill = skill;
        }
    }

    private final PostureEngine<LivingEntity> mobs;
    private final PvpPostureEngine<Player> pvp;
    private final ImpactResolver impactResolver;

    public EpicFightDefenseHooks(PostureEngine<LivingEntity> mobs, PvpPostureEngine<Player> pvp,
                                 ImpactResolver impactResolver) {
        this.mobs = mobs;
        this.pvp = pvp;
        this.impactResolver = impactResolver;
    }

    private static boolean isProjectile(DamageSource source) {
        return source != null && (source.is(DamageTypeTags.IS_PROJECTILE)
            || source.getDirectEntity() instanceof Projectile);
    }

    /**
     * True only for a player attacker that passes the execution gate and whose guard cost the PvP
     * engine chooses to replace. Non-player attackers and blocked PvP keep Epic Fight's cost.
     */
    private boolean replacesGuardCost(Entity attacker, Player defender, DamageSource source) {
        return attacker instanceof Player player && ExecutionRange.allowsExecution(player, defender)
            && pvp.replacesGuardCost(player, defender, isProjectile(source));
    }

    // Impact guard effects apply only to an advanced guard performed with the Impact Guard skill.
    private static boolean isEffectiveImpactGuard(boolean advanced, Skill skill) {
        return advanced && skill instanceof ImpactGuardSkill;
    }

    public boolean payGuard(ServerPlayerPatch patch, Skill skill, Skill.Resource resource,
                            float nativeCost, NativePayment nativePayment, Entity attacker,
                            DamageSource source, float impact, boolean advanced, boolean parried) {
        // Parries, and guards paid with any resource other than stamina, always pay the native
        // cost with no PvP accounting.
        if (parried || resource != Skill.Resource.STAMINA) {
            return nativePayment.pay(nativeCost);
        }

        Player defender;
        float cost;
        float before;
        try {
            defender = (Player) patch.getOriginal();
            if (!replacesGuardCost(attacker, defender, source)) {
                // NaN means "no PvP cost", so the single finiteness check below sends both this
                // case and the failure case to the native payment.
                cost = Float.NaN;
                before = 0;
            } else {
                cost = pvp.guardCost(defender, impact, isProjectile(source),
                    isEffectiveImpactGuard(advanced, skill));
                // Stamina is captured before paying so the PvP engine can compare it with the
                // value after the callback.
                before = patch.getStamina();
            }
        } catch (RuntimeException | LinkageError failure) {
            HookGuard.report("PvP guard preparation", failure);
            cost = Float.NaN;
            before = 0;
            defender = null;
        }
        if (!Float.isFinite(cost) || cost < 0 || !Float.isFinite(before)) {
            // No usable PvP cost: pay Epic Fight's own cost instead.
            return nativePayment.pay(nativeCost);
        }
        Payment parent = PAYMENT.get();
        Payment payment = new Payment(patch, skill);
        PAYMENT.set(payment);
        boolean paid;
        try {
            // The callback is now asked to pay the PvP cost rather than nativeCost.
            paid = nativePayment.pay(cost);
        } finally {
            // Restore the outer payment so nested payments keep their own target.
            if (parent == null) {
                PAYMENT.remove();
            } else {
                PAYMENT.set(parent);
            }
        }
        try {
            // defender is non-null here, because the failure path sets cost to NaN and has already
            // returned. If finalization throws, the raw paid result is returned.
            return pvp.afterGuardPayment(defender, before, paid, payment.staminaRejected);
        } catch (RuntimeException | LinkageError failure) {
            HookGuard.report("PvP guard finalization", failure);
            return paid;
        }
    }

    /**
     * Applies posture based on what the defender actually did.
     *
     * <p>A parry never applies normal-guard posture, and a guard that was not paid
     * applies none either.
     */
    public void onGuardOutcome(Entity offender, Player defender, DamageSource source, float impact,
                               boolean advanced, Skill skill, boolean parried,
                               boolean paidNormalGuard, Runnable clearPenalty) {
        HookGuard.run("normal guard", () -> {
            // The penalty is cleared for any unparried guard whose cost PvP replaces, whether or
            // not it was paid, before posture is considered.
            if (!parried && replacesGuardCost(offender, defender, source)) {
                clearPenalty.run();
            }
            // Posture needs a living offender; a non-living offender still gets the penalty step
            // above.
            if (GuardPosturePolicy.shouldApply(paidNormalGuard, parried)
                    && offender instanceof LivingEntity living) {
                onGuarded(living, defender, source, impact,
                    isEffectiveImpactGuard(advanced, skill));
            }
        });
    }

    public void onParried(LivingEntity attacker, LivingEntity defender,
                          DamageSource source, float damage) {
        // A player attacker counts only against a player defender that passes the execution gate
        // and PvP eligibility, using impact recomputed from damage by the resolver. A player
        // parried by a non-player changes nothing, while every non-player attacker feeds the mob
        // engine whatever the defender is.
        if (attacker instanceof Player player) {
            if (defender instanceof Player target
                    && ExecutionRange.allowsExecution(player, target)
                    && pvp.eligible(target)) {
                pvp.onParried(player, impactResolver.resolve(source, damage),
                    isProjectile(source));
            }
        } else {
            mobs.onParried(attacker, isProjectile(source));
        }
    }

    private void onGuarded(LivingEntity attacker, LivingEntity defender,
                           DamageSource source, float impact, boolean impactGuard) {
        if (attacker instanceof Player player) {
            // Unlike onParried, the target is not checked for eligibility, and the caller's impact
            // is used as given.
            if (defender instanceof Player target && ExecutionRange.allowsExecution(player, target)) {
                pvp.onGuarded(player, target, impact, isProjectile(source), impactGuard);
            }
        } else {
            mobs.onGuarded(attacker, isProjectile(source));
        }
    }

    /**
     * Applies a natural stamina change unless it is an increase that the PvP engine
     * currently blocks.
     */
    public void applyNaturalStaminaChange(PlayerPatch<?> patch, float value,
                                          NativeStaminaSetter setter) {
        boolean blocked;
        try {
            // Only increases can be blocked, so stamina loss always goes through: with stamina 50,
            // a value of 55 may be blocked but 45 is always set.
            blocked = value > patch.getStamina()
                && pvp.blocksRegeneration((Player) patch.getOriginal());
        } catch (RuntimeException | LinkageError failure) {
            HookGuard.report("PvP stamina regeneration", failure);
            // On failure the change is applied, so regeneration proceeds as Epic Fight runs it.
            blocked = false;
        }
        if (!blocked) {
            setter.set(value);
        }
    }
}
