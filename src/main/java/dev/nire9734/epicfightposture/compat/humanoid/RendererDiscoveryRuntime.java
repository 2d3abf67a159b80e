/*
 * Turns sets of approved entity-type ids, split into three renderer kinds, into registration
 * counts and into change counts between two target snapshots. activate and activateTrackingChanges
 * walk every Kind in declaration order and hand each id to the caller's register predicate,
 * counting true as ready and false as skipped. The tracking variant also marks ids absent from the
 * previous snapshot as new. withdrawnTargets and newlyApprovedTypes compare two snapshots kind by
 * kind without registering anything. Every lookup except the one in activate goes through idsFor,
 * where a null snapshot reads as empty.
 */
package dev.nire9734.epicfightposture.compat.humanoid;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiPredicate;

import net.minecraft.resources.ResourceLocation;

/**
 * Pure registry-activation/withdrawal policy; renderer registration is supplied by the caller.
 */
public final class RendererDiscoveryRuntime {
    public enum Kind { VANILLA_HUMANOID, EXTENDED_HUMANOID, VANILLA_SPIDER }

    public record Result(int ready, int skipped) {}
    public record ActivationUpdate(int ready, int skipped, int newlyReady, int newlySkipped) {}
    public record LiveRefresh(int updated, int failed) {}

    /**
     * Every id is passed to register once per kind it appears under, so an id listed under two
     * kinds is tested and counted twice. The two counts always sum to the number of listed
     * entries.
     */
    public static Result activate(
            RendererDiscoveryStore.ActiveTargets targets,
            BiPredicate<ResourceLocation, Kind> register) {
        int ready = 0;
        int skipped = 0;
        for (Kind kind : Kind.values()) {
            Set<ResourceLocation> ids = switch (kind) {
                case VANILLA_HUMANOID -> targets.vanillaHumanoid();
                case EXTENDED_HUMANOID -> targets.extendedHumanoid();
                case VANILLA_SPIDER -> targets.vanillaSpider();
            };
            for (ResourceLocation id : ids) {
                if (register.test(id, kind)) {
                    ready++;
                } else {
                    skipped++;
                }
            }
        }
        return new Result(ready, skipped);
    }

    public static ActivationUpdate activateTrackingChanges(
            RendererDiscoveryStore.ActiveTargets previous,
            RendererDiscoveryStore.ActiveTargets targets,
            BiPredicate<ResourceLocation, Kind> register) {
        int ready = 0;
        int skipped = 0;
        int newlyReady = 0;
        int newlySkipped = 0;
        for (Kind kind : Kind.values()) {
            Set<ResourceLocation> priorIds = idsFor(previous, kind);
            for (ResourceLocation id : idsFor(targets, kind)) {
                // With previous null, priorIds is empty, so on a first activation every id counts
                // as newly ready or newly skipped.
                boolean isNew = !priorIds.contains(id);
                if (register.test(id, kind)) {
                    ready++;
                    if (isNew) newlyReady++;
                } else {
                    skipped++;
                    if (isNew) newlySkipped++;
                }
            }
        }
        return new ActivationUpdate(ready, skipped, newlyReady, newlySkipped);
    }

    /**
     * Counts per kind, so an id moved from VANILLA_HUMANOID to VANILLA_SPIDER counts as one
     * withdrawal here and as new in the other methods.
     */
    public static int withdrawnTargets(
            RendererDiscoveryStore.ActiveTargets previous,
            RendererDiscoveryStore.ActiveTargets current) {
        int withdrawn = 0;
        for (Kind kind : Kind.values()) {
            Set<ResourceLocation> remaining = idsFor(current, kind);
            for (ResourceLocation id : idsFor(previous, kind)) {
                if (!remaining.contains(id)) withdrawn++;
            }
        }
        return withdrawn;
    }

    /** Types approved in the current targets that were not approved in the previous ones. */
    public static Set<ResourceLocation> newlyApprovedTypes(
            RendererDiscoveryStore.ActiveTargets previous,
            RendererDiscoveryStore.ActiveTargets current) {
        Set<ResourceLocation> added = new HashSet<>();
        for (Kind kind : Kind.values()) {
            Set<ResourceLocation> prior = idsFor(previous, kind);
            for (ResourceLocation id : idsFor(current, kind)) {
                if (!prior.contains(id)) added.add(id);
            }
        }
        // Collecting into a set first means an id that is new under two kinds is returned once,
        // and the returned copy is unmodifiable.
        return Set.copyOf(added);
    }

    public static boolean contains(RendererDiscoveryStore.ActiveTargets targets,
            ResourceLocation id, Kind kind) {
        return idsFor(targets, kind).contains(id);
    }

    private static Set<ResourceLocation> idsFor(RendererDiscoveryStore.ActiveTargets targets, Kind kind) {
        if (targets == null) return Set.of();
        return switch (kind) {
            case VANILLA_HUMANOID -> targets.vanillaHumanoid();
            case EXTENDED_HUMANOID -> targets.extendedHumanoid();
            case VANILLA_SPIDER -> targets.vanillaSpider();
        };
    }

    private RendererDiscoveryRuntime() {}
}
