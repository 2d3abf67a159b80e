/*
 * Processes one operator's renderer-discovery report. It validates the report's shape, filters IDs
 * to entities this server knows and hands them to RendererDiscoveryStore for acceptance. It then
 * registers changed targets and refreshes loaded mobs through callbacks supplied by the caller.
 * Between calls it remembers the last verified target set, its ready count and whether anything
 * failed, so an unchanged, fully successful set is not registered again. That memory is dropped
 * whenever the store's bootstrap generation or the local registry generation changes.
 */
package dev.nire9734.epicfightposture.compat.humanoid;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * The loader-free half of an operator renderer report: fingerprint/snapshot validation, trusted
 * acceptance, set-based tracking reconciliation, and the operator-facing result summary.
 */
public final class RendererDiscoveryReportProcessor {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Bumped by invalidateRuntimeValidation. process compares it with lastRegistryGeneration to
     * decide whether the remembered success still holds.
     */
    private static final AtomicLong registryGeneration = new AtomicLong();
    /**
     * These fields describe the last accepted report and are read and written only inside the
     * synchronized process.
     */
    private static RendererDiscoveryStore.ActiveTargets lastVerified;
    private static boolean retryRequired;
    private static int lastReady;
    private static long lastBootstrapGeneration = -1L;
    /**
     * registryGeneration starts at 0 and only increases, so -1 forces the first process call to
     * reset.
     */
    private static long lastRegistryGeneration = -1L;

    /**
     * Makes the next report forget the last verified baseline, so the accepted targets are
     * registered again against the runtime renderer registry.
     */
    public static void invalidateRuntimeValidation() {
        // Only the counter changes here. The reset itself happens at the start of the next process
        // call.
        registryGeneration.incrementAndGet();
    }

    private static void forgetLastSuccess() {
        lastVerified = null;
        retryRequired = false;
        lastReady = 0;
    }

    /** Result of processing one report. */
    public record Outcome(
            RendererDiscoveryShared.ValidationError validationError,
            RendererDiscoveryStore.UpdateResult report,
            RendererDiscoveryRuntime.ActivationUpdate activation,
            RendererDiscoveryRuntime.LiveRefresh refresh,
            RendererDiscoveryShared.OperatorNotice operatorNotice) {

        public boolean accepted() {
            return report != null && report.accepted();
        }

        public String acceptanceSummary(String operatorName) {
            if (!accepted()) {
                // Only accepted outcomes carry activation and refresh results, so summarizing any
                // other outcome is an error.
                throw new IllegalStateException("Renderer report was not accepted");
            }
            return "EFPI accepted renderer discovery from " + operatorName + ": "
                    + report.pendingVanillaCount() + " vanilla, "
                    + report.pendingExtendedCount() + " extended, "
                    + report.pendingSpiderCount() + " spiders, "
                    + report.conflictCount() + " conflicts; "
                    + activation.ready() + " runtime types ready, "
                    + activation.skipped() + " skipped; "
                    + refresh.updated() + " existing mobs updated, "
                    + refresh.failed() + " failed";
        }
    }

    /**
     * Validates, accepts, and reconciles one report. {@code validEntity} filters IDs to locally
     * registered types, and {@code register} connects one trusted type for its kind. Types already
     * verified by a fully successful earlier report are not registered again.
     *
     * <p>{@code refreshLoadedMobs} updates already-loaded mobs of the newly approved types. Rejected
     * reports do not trigger it.</p>
     */
    public static synchronized Outcome process(
            UUID operator,
            String fingerprint,
            Set<ResourceLocation> inspected,
            Set<ResourceLocation> vanilla,
            Set<ResourceLocation> extended,
            Set<ResourceLocation> spider,
            Predicate<ResourceLocation> validEntity,
            BiPredicate<ResourceLocation, RendererDiscoveryRuntime.Kind> register,
            Function<Set<ResourceLocation>, RendererDiscoveryRuntime.LiveRefresh> refreshLoadedMobs) {
        long bootstrapGeneration = RendererDiscoveryStore.bootstrapGeneration();
        long currentRegistryGeneration = registryGeneration.get();
        // A changed generation means earlier registrations may be gone, so the remembered success
        // is dropped before this report is judged.
        if (lastBootstrapGeneration != bootstrapGeneration
                || lastRegistryGeneration != currentRegistryGeneration) {
            forgetLastSuccess();
            lastBootstrapGeneration = bootstrapGeneration;
            lastRegistryGeneration = currentRegistryGeneration;
        }

        RendererDiscoveryShared.ValidationError error = RendererDiscoveryShared.validateReport(
                fingerprint, inspected, vanilla, extended, spider);
        if (error != RendererDiscoveryShared.ValidationError.NONE) {
            // A malformed report returns only its error, with every other field null.
            return new Outcome(error, null, null, null, null);
        }

        // Keep only IDs that are valid entities on this server.
        Set<ResourceLocation> validInspected = new HashSet<>();
        for (ResourceLocation id : inspected) {
            if (validEntity.test(id)) {
                validInspected.add(id);
            }
        }
        // Each kind set is cut down to valid inspected IDs. An ID listed as vanilla but not
        // inspected, or unknown here, is dropped.
        Set<ResourceLocation> validVanilla = validSubset(vanilla, validInspected);
        Set<ResourceLocation> validExtended = validSubset(extended, validInspected);
        Set<ResourceLocation> validSpider = validSubset(spider, validInspected);

        // Captured before acceptance so the store's targets and conflicts can be compared with the
        // result.
        RendererDiscoveryStore.ActiveTargets previous = RendererDiscoveryStore.pendingTargets();
        Set<ResourceLocation> previousConflicts = RendererDiscoveryStore.conflicts();

        RendererDiscoveryStore.UpdateResult report = RendererDiscoveryStore.acceptOperatorReport(
                operator,
                fingerprint,
                validInspected,
                validVanilla,
                validExtended,
                validSpider);
        // A refused report carries its UpdateResult but no activation, refresh or notice, and it
        // changes none of the remembered state.
        if (!report.accepted()) {
            return new Outcome(
                    RendererDiscoveryShared.ValidationError.NONE, report, null, null, null);
        }

        RendererDiscoveryStore.ActiveTargets current = RendererDiscoveryStore.pendingTargets();
        // Only conflicts first seen in this report are counted in the notice.
        Set<ResourceLocation> newConflicts = new HashSet<>(RendererDiscoveryStore.conflicts());
        newConflicts.removeAll(previousConflicts);

        // Needs both an unchanged store and a match with the last fully successful set. After any
        // skipped registration or failed refresh, retryRequired forces the full path.
        if (!retryRequired && lastVerified != null
                && previous.equals(current) && lastVerified.equals(current)) {
            // An unchanged, already verified target set needs no registration or refresh; report the
            // previously ready count.
            return new Outcome(
                    RendererDiscoveryShared.ValidationError.NONE,
                    report,
                    new RendererDiscoveryRuntime.ActivationUpdate(lastReady, 0, 0, 0),
                    new RendererDiscoveryRuntime.LiveRefresh(0, 0),
                    RendererDiscoveryShared.changeNotice(
                            0, 0, 0, newConflicts.size(), 0, 0));
        }

        // These are copied into locals because the lambda needs fixed values and lastVerified is
        // reassigned below. A target already verified with the same kind skips register, and every
        // other target is registered.
        boolean canReuse = lastVerified != null && !retryRequired;
        RendererDiscoveryStore.ActiveTargets trustedBefore = lastVerified;
        RendererDiscoveryRuntime.ActivationUpdate activation =
                RendererDiscoveryRuntime.activateTrackingChanges(previous, current,
                        (id, kind) -> (canReuse
                                && RendererDiscoveryRuntime.contains(trustedBefore, id, kind))
                                || safelyRegister(register, id, kind));
        // Without a fully successful earlier report, every current type counts as newly approved.
        Set<ResourceLocation> refreshTypes = lastVerified != null && !retryRequired
                ? RendererDiscoveryRuntime.newlyApprovedTypes(previous, current)
                : RendererDiscoveryRuntime.newlyApprovedTypes(
                        RendererDiscoveryStore.ActiveTargets.empty(), current);
        // The refresh callback is not called when no type was newly approved.
        RendererDiscoveryRuntime.LiveRefresh refresh = refreshTypes.isEmpty()
                ? new RendererDiscoveryRuntime.LiveRefresh(0, 0)
                : safelyRefresh(refreshLoadedMobs, refreshTypes);
        // Any skipped target or failed refresh makes the next report register and refresh
        // everything again, even if nothing changed.
        retryRequired = activation.skipped() > 0 || refresh.failed() > 0;
        // Recorded even when some registrations failed. retryRequired keeps it from being reused
        // until a run finishes without failures.
        lastVerified = current;
        lastReady = activation.ready();
        RendererDiscoveryShared.OperatorNotice notice = RendererDiscoveryShared.changeNotice(
                activation.newlyReady(),
                RendererDiscoveryRuntime.withdrawnTargets(previous, current),
                refresh.updated(),
                newConflicts.size(),
                activation.newlySkipped(),
                refresh.failed());
        return new Outcome(
                RendererDiscoveryShared.ValidationError.NONE,
                report,
                activation,
                refresh,
                notice);
    }

    private static boolean safelyRegister(
            BiPredicate<ResourceLocation, RendererDiscoveryRuntime.Kind> register,
            ResourceLocation id,
            RendererDiscoveryRuntime.Kind kind) {
        try {
            return register.test(id, kind);
        } catch (RuntimeException exception) {
            LOGGER.warn(
                    "EFPI failed to register trusted renderer compatibility for {} ({})",
                    id,
                    kind,
                    exception);
            return false;
        }
    }

    private static RendererDiscoveryRuntime.LiveRefresh safelyRefresh(
            Function<Set<ResourceLocation>, RendererDiscoveryRuntime.LiveRefresh> refresh,
            Set<ResourceLocation> affected) {
        try {
            RendererDiscoveryRuntime.LiveRefresh result = refresh.apply(affected);
            // A null result is raised as an exception so it lands in the catch and counts as one
            // failed refresh.
            if (result == null) {
                throw new IllegalStateException("Live compatibility refresh returned no result");
            }
            return result;
        } catch (RuntimeException exception) {
            LOGGER.warn("EFPI could not complete the existing-mob compatibility refresh", exception);
            return new RendererDiscoveryRuntime.LiveRefresh(0, 1);
        }
    }

    private static Set<ResourceLocation> validSubset(
            Set<ResourceLocation> candidates, Set<ResourceLocation> inspected) {
        // Copies the candidates so the caller's sets stay unchanged.
        Set<ResourceLocation> result = new HashSet<>(candidates);
        result.retainAll(inspected);
        return result;
    }

    /**
     * Maps each recently inspected, approved or conflicting entity ID to its discovery status.
     */
    public static Map<String, String> diagnosticSnapshot(
            Set<ResourceLocation> recentlyInspected) {
        RendererDiscoveryStore.ActiveTargets approved = RendererDiscoveryStore.pendingTargets();
        Set<ResourceLocation> conflicts = RendererDiscoveryStore.conflicts();
        Set<ResourceLocation> keys = new HashSet<>(recentlyInspected);
        keys.addAll(approved.vanillaHumanoid());
        keys.addAll(approved.extendedHumanoid());
        keys.addAll(approved.vanillaSpider());
        keys.addAll(conflicts);

        // TreeMap orders the summary by ID string. A conflict outranks any approval, and inspected
        // IDs with no approval are marked scanned_not_approved.
        Map<String, String> summary = new TreeMap<>();
        for (ResourceLocation key : keys) {
            String status;
            if (conflicts.contains(key)) {
                status = "CONFLICT";
            } else if (approved.vanillaHumanoid().contains(key)) {
                status = "verified:vanilla_humanoid";
            } else if (approved.extendedHumanoid().contains(key)) {
                status = "verified:extended_humanoid";
            } else if (approved.vanillaSpider().contains(key)) {
                status = "verified:spider";
            } else {
                status = "scanned_not_approved";
            }
            summary.put(key.toString(), status);
        }
        return summary;
    }

    private RendererDiscoveryReportProcessor() {}
}
