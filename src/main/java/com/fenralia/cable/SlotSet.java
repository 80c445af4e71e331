/*
 * Holds a set of slot indexes as sorted, merged, inclusive ranges, and converts it between 1-based
 * text, network bytes and saved tags. of, range, parse, decoding and load all go through
 * fromBounds, which clamps, sorts and merges. Because of that, equal sets hold equal arrays and
 * equals can compare them directly. A null array means unrestricted and an empty one means the
 * empty set. contains, next and and walk the ranges in order and rely on that sorting.
 */
package com.fenralia.cable;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

/**
 * An immutable set of 0-based slot indexes, folded into ranges. Its text form is 1-based.
 * {@link #ANY} means unrestricted.
 */
public final class SlotSet {
    /**
     * Highest 0-based index, which is 99999 in the 1-based text form; fromBounds clamps anything
     * larger down to it.
     */
    public static final int MAX_SLOT = 99_998;
    /**
     * Cap on separate ranges: fromBounds keeps the first 64 after sorting, and decoding rejects a
     * larger count outright.
     */
    public static final int MAX_RANGES = 64;
    public static final SlotSet ANY = new SlotSet(null);
    /**
     * The empty set, as distinct from ANY; decoding and load both turn it back into ANY.
     */
    private static final SlotSet NONE = new SlotSet(new int[0]);

    public static final StreamCodec<ByteBuf, SlotSet> STREAM_CODEC = StreamCodec.of(
            (buf, set) -> {
                // Writes 0 for ANY and otherwise the range count plus one, so an empty set
                // (written as 1) differs from ANY on the wire; each range's start and end follow.
                ByteBufCodecs.VAR_INT.encode(buf, set.ranges == null ? 0 : set.ranges.length / 2 + 1);
                if (set.ranges != null) {
                    for (int slot : set.ranges) ByteBufCodecs.VAR_INT.encode(buf, slot);
                }
            },
            buf -> {
                int count = ByteBufCodecs.VAR_INT.decode(buf) - 1;
                if (count < 0) return ANY;
                if (count > MAX_RANGES) throw new DecoderException("Too many slot ranges: " + count);
                int[] ranges = new int[count * 2];
                for (int i = 0; i < ranges.length; i++) ranges[i] = ByteBufCodecs.VAR_INT.decode(buf);
                // The received bounds are normalised again, so unsorted or out-of-range values get
                // clamped and merged rather than kept as sent; an empty result is read as ANY.
                SlotSet set = fromBounds(ranges);
                return set.none() ? ANY : set;
            });

    /** Sorted, non-overlapping, non-adjacent inclusive ranges, flattened; {@code null} = any. */
    private final int @Nullable [] ranges;

    private SlotSet(int @Nullable [] ranges) {
        this.ranges = ranges;
    }

    public static SlotSet of(int... slots) {
        int[] bounds = new int[slots.length * 2];
        for (int i = 0; i < slots.length; i++) {
            bounds[2 * i] = slots[i];
            bounds[2 * i + 1] = slots[i];
        }
        return fromBounds(bounds);
    }

    public static SlotSet range(int first, int last) {
        return fromBounds(new int[] { first, last });
    }

    /**
     * Reads bounds as start/end pairs; a trailing odd element is ignored and reversed pairs are
     * swapped, so {5, 2} becomes 2-5.
     */
    private static SlotSet fromBounds(int[] bounds) {
        // Clamp to the valid index range, sort by start then end, merge overlapping/adjacent
        // ranges, and drop separate ranges beyond MAX_RANGES.
        int count = 0;
        long[] pairs = new long[bounds.length / 2];
        for (int i = 0; i + 1 < bounds.length; i += 2) {
            int from = Math.max(0, Math.min(bounds[i], bounds[i + 1]));
            int to = Math.min(MAX_SLOT, Math.max(bounds[i], bounds[i + 1]));
            // Putting the start in the high 32 bits and the end in the low ones makes a plain long
            // sort order by start, then end; both are non-negative here, so the OR cannot mix
            // them. A pair wholly below 0, such as {-5, -1}, clamps to from 0 > to -1 and is
            // dropped.
            if (from <= to) pairs[count++] = (long) from << 32 | to;
        }
        Arrays.sort(pairs, 0, count);

        int[] merged = new int[count * 2];
        int size = 0;
        for (int i = 0; i < count; i++) {
            int from = (int) (pairs[i] >>> 32);
            int to = (int) pairs[i];
            // Merges when the start overlaps or touches the previous end, so 2-4 followed by 5-7
            // becomes 2-7; a range past the cap can still extend the last kept one.
            if (size > 0 && from <= merged[size - 1] + 1) {
                merged[size - 1] = Math.max(merged[size - 1], to);
            } else if (size < 2 * MAX_RANGES) {
                merged[size++] = from;
                merged[size++] = to;
            }
        }
        return size == 0 ? NONE : new SlotSet(Arrays.copyOf(merged, size));
    }

    /** Parses "3, 7, 12-18" (1-based, inclusive). Blank = any; {@code null} on garbage. */
    @Nullable
    public static SlotSet parse(String text) {
        // Collapses spaces around dashes so "12 - 18" stays one token before the split on commas,
        // semicolons and whitespace.
        String cleaned = text.trim().replaceAll("\\s*-\\s*", "-");
        if (cleaned.isEmpty()) return ANY;

        // Every bound is checked against the merged set afterwards, so input with more than
        // MAX_RANGES separate ranges is rejected rather than silently truncated.
        String[] parts = cleaned.split("[,;\\s]+");
        int[] bounds = new int[parts.length * 2];
        int size = 0;
        for (String part : parts) {
            // A leading separator, as in ",3", yields an empty first token.
            if (part.isEmpty()) continue;
            int dash = part.indexOf('-');
            // Parts such as "3-", "-3" or "3-5-7" give a -1 bound and fail the whole parse, while
            // a reversed range such as "18-12" is accepted and swapped later.
            int from = number(dash < 0 ? part : part.substring(0, dash));
            int to = dash < 0 ? from : number(part.substring(dash + 1));
            if (from < 0 || to < 0) return null;
            bounds[size++] = from;
            bounds[size++] = to;
        }
        if (size == 0) return ANY;
        SlotSet set = fromBounds(Arrays.copyOf(bounds, size));
        for (int i = 0; i < size; i++) if (!set.contains(bounds[i])) return null;
        return set;
    }

    private static int number(String digits) {
        // At most six digits keeps Integer.parseInt far from overflow; only 1 to 99999 pass,
        // mapped to 0-based 0 to 99998, and anything else returns -1.
        if (digits.isEmpty() || digits.length() > 6 || !digits.chars().allMatch(c -> c >= '0' && c <= '9')) {
            return -1;
        }
        int typed = Integer.parseInt(digits);
        return typed < 1 || typed - 1 > MAX_SLOT ? -1 : typed - 1;
    }

    /** The 1-based text form; empty for any; matches {@link #parse}. */
    public String text() {
        if (ranges == null) return "";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ranges.length; i += 2) {
            if (!text.isEmpty()) text.append(", ");
            // Adds one to each bound and leaves out the dash for single slots: ranges {2, 2, 6,
            // 11} print as "3, 7-12".
            text.append(ranges[i] + 1);
            if (ranges[i + 1] > ranges[i]) text.append('-').append(ranges[i + 1] + 1);
        }
        return text.toString();
    }

    public boolean any() {
        return ranges == null;
    }

    public boolean none() {
        return ranges != null && ranges.length == 0;
    }

    public boolean contains(int slot) {
        if (ranges == null) return true;
        // Ranges are sorted, so the scan stops at the first range that starts past the slot.
        for (int i = 0; i < ranges.length && ranges[i] <= slot; i += 2) {
            if (slot <= ranges[i + 1]) return true;
        }
        return false;
    }

    /** The first allowed slot at or after {@code from}, or -1. A no-op when unrestricted. */
    public int next(int from) {
        if (ranges == null) return from;
        for (int i = 0; i < ranges.length; i += 2) {
            // The first range that does not end before from decides: with ranges 2-4 and 9-12,
            // next(3) is 3, next(5) is 9 and next(13) is -1.
            if (from <= ranges[i + 1]) return Math.max(from, ranges[i]);
        }
        return -1;
    }

    public SlotSet and(SlotSet other) {
        // ANY acts as the identity, so intersecting with it returns the other set unchanged.
        if (ranges == null) return other;
        if (other.ranges == null) return this;
        int[] common = new int[(ranges.length + other.ranges.length) * 2];
        int size = 0;
        int i = 0;
        int j = 0;
        // Two-pointer walk over both sorted lists: each step keeps the overlap of the current
        // pair, then advances whichever range ends first, since that range cannot overlap anything
        // later. Intersecting 2-8 with 5-12 gives 5-8.
        while (i < ranges.length && j < other.ranges.length) {
            int from = Math.max(ranges[i], other.ranges[j]);
            int to = Math.min(ranges[i + 1], other.ranges[j + 1]);
            if (from <= to) {
                common[size++] = from;
                common[size++] = to;
            }
            if (ranges[i + 1] < other.ranges[j + 1]) i += 2;
            else j += 2;
        }
        return size == 0 ? NONE : new SlotSet(Arrays.copyOf(common, size));
    }

    public void save(CompoundTag tag, String key) {
        // ANY writes nothing, and a missing key loads as ANY; clone hands the tag its own copy of
        // the array.
        if (ranges != null) tag.putIntArray(key, ranges.clone());
    }

    public static SlotSet load(CompoundTag tag, String key) {
        if (!tag.contains(key)) return ANY;
        // Stored arrays go through fromBounds again, and an empty result loads as ANY.
        SlotSet set = fromBounds(tag.getIntArray(key));
        return set.none() ? ANY : set;
    }

    @Override
    public boolean equals(Object other) {
        // Comparing arrays works because every set is kept in one canonical form; ANY's null array
        // equals only another null.
        return other instanceof SlotSet set && Arrays.equals(ranges, set.ranges);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(ranges);
    }

    @Override
    public String toString() {
        return ranges == null ? "any" : ranges.length == 0 ? "none" : text();
    }
}
