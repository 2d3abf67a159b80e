/*
 * Splits four sets of entity ids into numbered chunks that each fit a byte budget, and rebuilds
 * such chunks into one report on the receiving side. split sorts each category by its wire string,
 * packs ids greedily in category order, and stamps every chunk with its index and the total count.
 * Assembler keeps at most one partial report per operator in a synchronized map; accept checks
 * each chunk's header against that entry, merges its ids into sets, and returns COMPLETE once
 * every index has arrived. Any malformed chunk drops the partial report and returns REJECTED, so
 * the sender has to resend every chunk under a new or the same nonce.
 */
package dev.nire9734.epicfightposture.compat.humanoid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Chunking and reassembly for a client's discovery report. The client splits
 * the four sets by entity-id UTF size and the server reassembles them per
 * operator, keyed by a nonce that rides every chunk.
 *
 * <p>Budgets are measured in UTF wire bytes (length prefix plus encoded
 * bytes), as computed by {@link #encodedUtfSize(String)}.
 */
public final class RendererDiscoveryUpload {
    /** Default id byte budget per chunk, measured in UTF bytes. */
    public static final int CHUNK_ID_BYTE_BUDGET = 24_000;

    /** Bounds a hostile header: at most this many chunks, so at most this many messages. */
    public static final int MAX_CHUNKS = 64;

    /** Upper bound on the number of ids in any single category, both when splitting and when assembling. */
    public static final int MAX_IDS_PER_CATEGORY = 8192;

    /** Owns its lists; the index is 0-based and below count. */
    public record Chunk<T>(int index, int count,
                           List<T> inspected, List<T> vanillaHumanoid,
                           List<T> extendedHumanoid, List<T> vanillaSpider) {
        /**
         * Copying means later changes to the caller's lists cannot alter a chunk; List.copyOf
         * throws NullPointerException for a null list or a null element.
         */
        public Chunk {
            inspected = List.copyOf(inspected);
            vanillaHumanoid = List.copyOf(vanillaHumanoid);
            extendedHumanoid = List.copyOf(extendedHumanoid);
            vanillaSpider = List.copyOf(vanillaSpider);
        }
    }

    /** The assembled report. */
    public record Report<T>(String fingerprint,
                            Set<T> inspected, Set<T> vanillaHumanoid,
                            Set<T> extendedHumanoid, Set<T> vanillaSpider) {
        /**
         * Set.copyOf collapses duplicates, rejects null elements and yields unmodifiable sets.
         */
        public Report {
            inspected = Set.copyOf(inspected);
            vanillaHumanoid = Set.copyOf(vanillaHumanoid);
            extendedHumanoid = Set.copyOf(extendedHumanoid);
            vanillaSpider = Set.copyOf(vanillaSpider);
        }
    }

    public enum Status { INCOMPLETE, COMPLETE, REJECTED }

    /**
     * report is non-null only for COMPLETE and rejection only for REJECTED; INCOMPLETE carries
     * neither.
     */
    public record Result<T>(Status status, Report<T> report, String rejection) {
        static <T> Result<T> incomplete() {
            return new Result<>(Status.INCOMPLETE, null, null);
        }

        static <T> Result<T> complete(Report<T> report) {
            return new Result<>(Status.COMPLETE, report, null);
        }

        static <T> Result<T> rejected(String reason) {
            return new Result<>(Status.REJECTED, null, reason);
        }
    }

    /** UTF wire size (length prefix plus encoded bytes), the unit the budget is in. */
    public static int encodedUtfSize(String value) {
        // Example: "abc" encodes to 3 bytes, varIntSize(3) is 1, so the size is 4; a 200-byte
        // string costs 2 + 200 = 202.
        int bytes = value.getBytes(StandardCharsets.UTF_8).length;
        return varIntSize(bytes) + bytes;
    }

    /** Number of bytes a VarInt encoding of the value takes. */
    static int varIntSize(int value) {
        // Counts 7-bit groups: 127 needs 1 byte, 128 needs 2, 16384 needs 3.
        int size = 1;
        while ((value & ~0x7F) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    /**
     * Splits a report into chunks in a total order that keeps categories
     * contiguous (inspected, vanilla, extended, spider), each sorted by wire
     * id, so the output is deterministic even though it is built from the
     * caller's unordered sets. A chunk only exceeds the budget when a single
     * id alone does; such an id travels alone. Throws when a category holds
     * more than {@link #MAX_IDS_PER_CATEGORY} ids or the report needs more
     * than {@link #MAX_CHUNKS} chunks.
     */
    public static <T> List<Chunk<T>> split(Set<T> inspected, Set<T> vanillaHumanoid,
                                           Set<T> extendedHumanoid, Set<T> vanillaSpider,
                                           Function<T, String> toWire, int byteBudget) {
        // sorted throws on an oversize category here, before any packing starts.
        List<List<T>> categories = List.of(
            sorted(inspected, toWire), sorted(vanillaHumanoid, toWire),
            sorted(extendedHumanoid, toWire), sorted(vanillaSpider, toWire));

        List<List<List<T>>> chunks = new ArrayList<>();
        List<List<T>> current = emptyChunk();
        int used = 0;
        for (int category = 0; category < categories.size(); category++) {
            for (T id : categories.get(category)) {
                int size = encodedUtfSize(toWire.apply(id));
                // The used > 0 guard keeps an id larger than the budget from leaving an empty
                // chunk behind it. With budget 10 and sizes 4, 4, 4, the third id would make 12,
                // so chunk one holds two ids; a size-15 id lands in an empty chunk alone and the
                // next id closes that chunk.
                if (used > 0 && used + size > byteBudget) {
                    chunks.add(current);
                    current = emptyChunk();
                    used = 0;
                }
                // One chunk can hold ids from several categories when a category ends partway
                // through it.
                current.get(category).add(id);
                used += size;
            }
        }
        // The last chunk is always added, so empty input gives one chunk of four empty lists with
        // count 1, which the assembler's count >= 1 rule accepts.
        chunks.add(current);
        if (chunks.size() > MAX_CHUNKS) {
            throw new IllegalArgumentException("Renderer discovery report needs " + chunks.size()
                + " chunks; the limit is " + MAX_CHUNKS);
        }
        // The total is only known after packing, so the records are built in a second pass.
        int count = chunks.size();
        List<Chunk<T>> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            List<List<T>> parts = chunks.get(index);
            result.add(new Chunk<>(index, count,
                parts.get(0), parts.get(1), parts.get(2), parts.get(3)));
        }
        return List.copyOf(result);
    }

    private static <T> List<T> sorted(Set<T> ids, Function<T, String> toWire) {
        if (ids.size() > MAX_IDS_PER_CATEGORY) {
            throw new IllegalArgumentException("Too many entity ids in a renderer discovery category: "
                + ids.size());
        }
        List<T> list = new ArrayList<>(ids);
        // Ids with equal wire strings keep the order in which the set iterated them, since
        // ArrayList.sort is stable.
        list.sort(Comparator.comparing(toWire));
        return list;
    }

    private static <T> List<List<T>> emptyChunk() {
        return List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Server-side accumulator, one pending report per operator. A new nonce
     * from the same operator replaces the stale pending one; malformed
     * sequences drop the whole report rather than guess.
     */
    public static final class Assembler<T> {
        /**
         * Keyed by operator, so a second report from the same operator cannot run alongside the
         * first.
         */
        private final Map<UUID, Pending<T>> pending = new HashMap<>();

        public synchronized Result<T> accept(UUID operator, UUID nonce, String fingerprint,
                int index, int count,
                Collection<T> inspected, Collection<T> vanillaHumanoid,
                Collection<T> extendedHumanoid, Collection<T> vanillaSpider) {
            // The operator may be null here; HashMap accepts a null key, and none is ever stored,
            // so remove finds nothing.
            if (operator == null || nonce == null || fingerprint == null) {
                pending.remove(operator);
                return Result.rejected("missing header");
            }
            // Checked before the lookup, so a bad header also discards an otherwise valid partial
            // report; e.g. index 3 with count 3 is rejected.
            if (count < 1 || count > MAX_CHUNKS || index < 0 || index >= count) {
                pending.remove(operator);
                return Result.rejected("invalid chunk " + index + "/" + count);
            }
            Pending<T> report = pending.get(operator);
            // The first chunk under a nonce fixes the fingerprint and count that every later chunk
            // must match; a different nonce throws away the earlier partial report.
            if (report == null || !report.nonce.equals(nonce)) {
                report = new Pending<>(nonce, fingerprint, count);
                pending.put(operator, report);
            } else if (report.count != count || !report.fingerprint.equals(fingerprint)) {
                pending.remove(operator);
                return Result.rejected("inconsistent chunk header");
            }
            // Set.add returns false for an index already seen.
            if (!report.received.add(index)) {
                pending.remove(operator);
                return Result.rejected("duplicate chunk " + index);
            }
            // Ids merge into sets, so an id sent in two chunks counts once toward the limit
            // checked next.
            report.inspected.addAll(inspected);
            report.vanillaHumanoid.addAll(vanillaHumanoid);
            report.extendedHumanoid.addAll(extendedHumanoid);
            report.vanillaSpider.addAll(vanillaSpider);
            if (report.inspected.size() > MAX_IDS_PER_CATEGORY
                || report.vanillaHumanoid.size() > MAX_IDS_PER_CATEGORY
                || report.extendedHumanoid.size() > MAX_IDS_PER_CATEGORY
                || report.vanillaSpider.size() > MAX_IDS_PER_CATEGORY) {
                pending.remove(operator);
                return Result.rejected("too many entity ids");
            }
            // Chunks may arrive in any order; because every index was checked to lie in [0,
            // count), count distinct indices means all of them.
            if (report.received.size() < report.count) {
                return Result.incomplete();
            }
            // Removed before returning, so a further chunk with the same nonce starts a fresh
            // Pending.
            pending.remove(operator);
            return Result.complete(new Report<>(report.fingerprint,
                report.inspected, report.vanillaHumanoid,
                report.extendedHumanoid, report.vanillaSpider));
        }

        /**
         * Drops any partial report for the operator; nothing happens when there is none.
         */
        public synchronized void clear(UUID operator) {
            pending.remove(operator);
        }

        synchronized boolean hasPending(UUID operator) {
            return pending.containsKey(operator);
        }
    }

    /**
     * Mutable state for one report in progress, reached only under the Assembler's lock.
     */
    private static final class Pending<T> {
        final UUID nonce;
        final String fingerprint;
        final int count;
        final Set<Integer> received = new HashSet<>();
        final Set<T> inspected = new HashSet<>();
        final Set<T> vanillaHumanoid = new HashSet<>();
        final Set<T> extendedHumanoid = new HashSet<>();
        final Set<T> vanillaSpider = new HashSet<>();

        Pending(UUID nonce, String fingerprint, int count) {
            this.nonce = nonce;
            this.fingerprint = fingerprint;
            this.count = count;
        }
    }

    /**
     * Has no instances; only static methods and nested types are used.
     */
    private RendererDiscoveryUpload() {
    }
}
