/*
 * Holds the constants, report validation and operator chat notices that discovery uses without
 * game dependencies. validateReport checks a reported fingerprint and four id sets before they are
 * used. changeNotice turns transition counts into an OperatorNotice whose details carry
 * translation keys under NOTICE_KEY_PREFIX, and whose english method renders the same content from
 * the fixed ENGLISH templates.
 */
package dev.nire9734.epicfightposture.compat.humanoid;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Dependency-free discovery contract.
 */
public final class RendererDiscoveryShared {
    public static final String CACHE_FILE_NAME = "renderer-discovery.json";
    /**
     * Measured in server ticks; RendererDiscoverySessions.issueAfterReload refuses a second
     * post-reload request from the same operator within this many ticks.
     */
    public static final int RELOAD_REQUEST_COOLDOWN_TICKS = 20;

    /** Limit per partition, not to the aggregate. */
    private static final int MAX_REPORT_IDS = 8192;

    private static final String CHAT_PREFIX = "[Epic Fight Posture Integration]";
    public static final String NOTICE_KEY_PREFIX = "epicfight_posture_integration.discovery.";
    public static final String FAILED_KEY = NOTICE_KEY_PREFIX + "failed";
    public static final String SEPARATOR_KEY = NOTICE_KEY_PREFIX + "separator";
    private static final String ENGLISH_UPDATED = CHAT_PREFIX + " Compatibility updated: %s.";
    private static final String ENGLISH_ATTENTION = CHAT_PREFIX
            + " Compatibility update needs attention: %s. See server log.";

    public enum ValidationError {
        NONE,
        INVALID_FINGERPRINT,
        INCONSISTENT,
        AMBIGUOUS
    }

    /** The listed ids must all originate from inspected entity-type identities. */
    public static ValidationError validateReport(String fingerprint,
            Set<?> inspected, Set<?> vanilla, Set<?> extended, Set<?> spiders) {
        // Requires exactly 64 lowercase hexadecimal characters, so uppercase or a shorter string
        // gives INVALID_FINGERPRINT.
        if (fingerprint == null || !fingerprint.matches("[0-9a-f]{64}")) {
            return ValidationError.INVALID_FINGERPRINT;
        }
        // Checks run in order, so a null, oversized or null-containing set is reported as
        // INCONSISTENT before containsAll or the overlap test touches it. Any id that is listed
        // but not inspected is also INCONSISTENT.
        if (invalidIds(inspected) || invalidIds(vanilla) || invalidIds(extended) || invalidIds(spiders)
                || !inspected.containsAll(vanilla) || !inspected.containsAll(extended)
                || !inspected.containsAll(spiders)) {
            return ValidationError.INCONSISTENT;
        }
        // An id may belong to at most one kind. For example, one id in both vanilla and spiders
        // gives AMBIGUOUS even when every other check passes.
        if (overlap(vanilla, extended) || overlap(vanilla, spiders) || overlap(extended, spiders)) {
            return ValidationError.AMBIGUOUS;
        }
        return ValidationError.NONE;
    }

    private static boolean invalidIds(Set<?> ids) {
        return ids == null || ids.size() > MAX_REPORT_IDS || ids.stream().anyMatch(Objects::isNull);
    }

    private static boolean overlap(Set<?> first, Set<?> second) {
        for (Object id : first) {
            if (second.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /** One summary detail with its translation key. */
    public record NoticeDetail(String key, int count) {
        public String translationKey() { return NOTICE_KEY_PREFIX + key; }
    }

    public record OperatorNotice(boolean problems, List<NoticeDetail> details) {
        public OperatorNotice {
            // Copying makes the record's list unmodifiable and independent of the caller's list;
            // List.copyOf also rejects null elements.
            details = List.copyOf(details);
        }

        public String headlineKey() {
            return NOTICE_KEY_PREFIX + (problems ? "attention" : "updated");
        }

        /** Fixed English rendering of the notice. */
        public String english() {
            StringJoiner joined = new StringJoiner(", ");
            for (NoticeDetail detail : details) {
                // Each key looks up its English template, and the count fills its %d. Every key
                // that changeNotice produces has an entry in ENGLISH.
                joined.add(String.format(Locale.ROOT, ENGLISH.get(detail.key()),
                        detail.count()));
            }
            return String.format(Locale.ROOT, problems ? ENGLISH_ATTENTION : ENGLISH_UPDATED, joined);
        }
    }

    private static final Map<String, String> ENGLISH = Map.of(
        "enabled", "%d mob types enabled",
        "patched", "%d existing mobs patched",
        "disabled", "%d mob types disabled",
        "conflicts", "%d renderer conflicts",
        "skipped", "%d registrations skipped",
        "failures", "%d patch failures");

    /** Builds one concise transition report; unchanged state returns null. Conflicts, skipped
     * registrations and patch failures mark the notice as having problems. */
    public static OperatorNotice changeNotice(int newlyReady, int withdrawn, int patchedMobs, int newConflicts,
            int newlySkipped, int failedPatches) {
        // Details are added in a fixed order, enabled first and failures last, which is also the
        // order english joins them in. Example: (2,0,5,1,0,0) gives enabled 2, patched 5 and
        // conflicts 1, with problems true.
        List<NoticeDetail> details = new ArrayList<>();
        if (newlyReady > 0) details.add(new NoticeDetail("enabled", newlyReady));
        if (patchedMobs > 0) details.add(new NoticeDetail("patched", patchedMobs));
        if (withdrawn > 0) details.add(new NoticeDetail("disabled", withdrawn));
        if (newConflicts > 0) details.add(new NoticeDetail("conflicts", newConflicts));
        if (newlySkipped > 0) details.add(new NoticeDetail("skipped", newlySkipped));
        if (failedPatches > 0) details.add(new NoticeDetail("failures", failedPatches));
        if (details.isEmpty()) return null;
        boolean problems = newConflicts > 0 || newlySkipped > 0 || failedPatches > 0;
        return new OperatorNotice(problems, details);
    }

    /** Generic failure message pointing to the server log. */
    public static String reportErrorNotice() {
        return CHAT_PREFIX + " Renderer discovery failed. See server log.";
    }

    private RendererDiscoveryShared() {}
}
