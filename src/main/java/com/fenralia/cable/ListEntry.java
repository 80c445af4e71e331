package com.fenralia.cable;

import com.fenralia.util.Enums;
import com.fenralia.wireless.PadTarget;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

/**
 * One rule of a pad's whitelist / blacklist: what resource it matches ({@link ContentId}),
 * optional data the candidate must carry, how much to deliver and under which comparison,
 * its cooldown, an optional target pad and the slots it takes from and puts into.
 *
 * <p>An empty data tag and no data tag mean the same: the rule then ignores data.
 */
public record ListEntry(ContentId content, @Nullable CompoundTag data, boolean blacklist,
                        int amount, Comparison comparison, int cooldown,
                        @Nullable PadTarget to, SlotSet from, SlotSet into) {

    /** Amount a freshly added rule starts with. */
    public static final int DEFAULT_AMOUNT = 1;

    /** Largest data tag, in bytes, that {@link #dataFits} accepts. */
    public static final int MAX_DATA_BYTES = 4096;

    private static final StreamCodec<ByteBuf, Comparison> COMPARISON_CODEC =
            Enums.codec(Comparison.values());
    private static final StreamCodec<ByteBuf, Optional<CompoundTag>> DATA_CODEC =
            ByteBufCodecs.optional(ByteBufCodecs.COMPOUND_TAG);
    private static final StreamCodec<ByteBuf, Optional<PadTarget>> TO_CODEC =
            ByteBufCodecs.optional(PadTarget.STREAM_CODEC);

    /**
     * Field order here must match the decoder below exactly, since nothing in the stream marks
     * which field follows.
     */
    public static final StreamCodec<ByteBuf, ListEntry> STREAM_CODEC = StreamCodec.of(
            (buf, entry) -> {
                ContentId.STREAM_CODEC.encode(buf, entry.content);
                // Null data and absent target pad are written as an empty Optional and read back
                // as null, so both survive the round trip.
                DATA_CODEC.encode(buf, Optional.ofNullable(entry.data));
                buf.writeBoolean(entry.blacklist);
                ByteBufCodecs.VAR_INT.encode(buf, entry.amount);
                COMPARISON_CODEC.encode(buf, entry.comparison);
                ByteBufCodecs.VAR_INT.encode(buf, entry.cooldown);
                TO_CODEC.encode(buf, Optional.ofNullable(entry.to));
                SlotSet.STREAM_CODEC.encode(buf, entry.from);
                SlotSet.STREAM_CODEC.encode(buf, entry.into);
            },
            buf -> new ListEntry(
                    ContentId.STREAM_CODEC.decode(buf),
                    DATA_CODEC.decode(buf).orElse(null),
                    buf.readBoolean(),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    COMPARISON_CODEC.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    TO_CODEC.decode(buf).orElse(null),
                    SlotSet.STREAM_CODEC.decode(buf),
                    SlotSet.STREAM_CODEC.decode(buf)));

    /**
     * The canonical constructor runs for every path, including the codec, load and all
     * with-methods, so stored data is always either null or a non-empty private copy.
     */
    public ListEntry {
        // Isolate from the caller: a mutable tag would otherwise change under a stored
        // entry's equals/hashCode. An empty tag is stored as no data.
        data = data == null || data.isEmpty() ? null : data.copy();
    }

    /** A rule with no target pad that takes from and puts into any slot. */
    public ListEntry(ContentId content, @Nullable CompoundTag data, boolean blacklist,
                     int amount, Comparison comparison, int cooldown) {
        // Slots default to SlotSet.ANY on both ends and the target pad to null.
        this(content, data, blacklist, amount, comparison, cooldown, null, SlotSet.ANY, SlotSet.ANY);
    }

    /** A plain allow rule for the given content: default amount, no cooldown. */
    public static ListEntry of(ContentId content) {
        // `any` slots on both ends.
        return new ListEntry(content, null, false, DEFAULT_AMOUNT, Comparison.EQUAL_OR_GREATER,
                0, null, SlotSet.ANY, SlotSet.ANY);
    }

    /**
     * Each with-method rebuilds through the canonical constructor, so the data tag is copied again
     * and an empty tag still collapses to null.
     */
    public ListEntry withData(@Nullable CompoundTag data) {
        return new ListEntry(content, data, blacklist, amount, comparison, cooldown, to, from, into);
    }

    public ListEntry withBlacklist(boolean blacklist) {
        return new ListEntry(content, data, blacklist, amount, comparison, cooldown, to, from, into);
    }

    public ListEntry withAmount(int amount) {
        return new ListEntry(content, data, blacklist, amount, comparison, cooldown, to, from, into);
    }

    public ListEntry withComparison(Comparison comparison) {
        return new ListEntry(content, data, blacklist, amount, comparison, cooldown, to, from, into);
    }

    public ListEntry withCooldown(int cooldown) {
        return new ListEntry(content, data, blacklist, amount, comparison, cooldown, to, from, into);
    }

    public ListEntry withTo(@Nullable PadTarget to) {
        return new ListEntry(content, data, blacklist, amount, comparison, cooldown, to, from, into);
    }

    public ListEntry withFrom(SlotSet from) {
        return new ListEntry(content, data, blacklist, amount, comparison, cooldown, to, from, into);
    }

    public ListEntry withInto(SlotSet into) {
        return new ListEntry(content, data, blacklist, amount, comparison, cooldown, to, from, into);
    }

    /** True when two entries target the same resource (content and data). */
    public boolean sameTarget(ListEntry other) {
        // Uses exact data equality, unlike matches, which accepts a candidate whose data merely
        // contains the rule's data.
        return content.equals(other.content) && Objects.equals(data, other.data);
    }

    /**
     * Where a candidate landed in a pad's rules: allowed or not, and under which rule.
     * The matched rule is null when the verdict comes from having no allow-rules at all.
     */
    public record Verdict(boolean allowed, @Nullable ListEntry allowedBy) {
        private static final Verdict REFUSED = new Verdict(false, null);
    }

    /** Any matching blacklist rule refuses; if allow-rules exist, one of them must match. */
    public static Verdict judge(List<ListEntry> entries, Candidate candidate) {
        // Only the first matching allow rule is kept, so list order decides which rule a verdict
        // reports.
        ListEntry allowedBy = null;
        boolean allowsSome = false;
        for (ListEntry entry : entries) {
            if (entry.blacklist()) {
                // A matching blacklist rule refuses at once, even if an earlier allow rule already
                // matched.
                if (entry.matches(candidate)) return Verdict.REFUSED;
            } else {
                allowsSome = true;
                if (allowedBy == null && entry.matches(candidate)) allowedBy = entry;
            }
        }
        // With no allow rules the candidate passes with a null rule; an empty list therefore
        // allows everything.
        return !allowsSome || allowedBy != null
                ? new Verdict(true, allowedBy) : Verdict.REFUSED;
    }

    /** Same content, and where the rule carries data, the same data. */
    public boolean matches(Candidate stack) {
        // The final true makes the comparison partial: the candidate may carry extra keys and
        // longer lists than the rule's data.
        return content.matches(stack.content())
                && (data == null || NbtUtils.compareNbt(data, stack.data(), true));
    }

    /** What one delivery moves, given how much is possible; 0 means no delivery. */
    public long deliverySize(long possible) {
        // Example with amount 4: possible 6 gives 4 under EQUAL, 6 under GREATER and
        // EQUAL_OR_GREATER; possible 4 gives 0 under GREATER; TOP_UP gives whatever is possible,
        // clamped at 0.
        return switch (comparison) {
            case EQUAL -> possible >= amount ? amount : 0;
            case GREATER -> possible > amount ? possible : 0;
            case EQUAL_OR_GREATER -> possible >= amount ? possible : 0;
            case TOP_UP -> Math.max(0, possible);
        };
    }

    public boolean dataFits() {
        // Measures the stored copy; null data always fits.
        return data == null || data.sizeInBytes() <= MAX_DATA_BYTES;
    }

    /** Qualifies bare top-level keys with the {@code minecraft} namespace. Values are
     *  copied untouched. */
    public static CompoundTag normalizeData(CompoundTag typed) {
        CompoundTag data = new CompoundTag();
        for (String key : typed.getAllKeys()) {
            Tag value = typed.get(key);
            // Keys that already hold a colon keep their namespace; a bare "count" becomes
            // "minecraft:count".
            data.put(key.contains(":") ? key : "minecraft:" + key,
                    value == null ? new CompoundTag() : value.copy());
        }
        return data;
    }

    /** The mirror of {@link #normalizeData} for display: strips the {@code minecraft}
     *  namespace from top-level keys, keeps every other one. */
    public static CompoundTag readableData(CompoundTag data) {
        CompoundTag readable = new CompoundTag();
        for (String key : data.getAllKeys()) {
            Tag value = data.get(key);
            // Example: "minecraft:count" shows as "count", while "other:count" is left as it is.
            readable.put(key.startsWith("minecraft:") ? key.substring("minecraft:".length()) : key,
                    value == null ? new CompoundTag() : value.copy());
        }
        return readable;
    }

    // How a rule's amount is compared against what can be delivered.
    public enum Comparison {
        /**
         * The declaration order is the cycle order of next(); reordering changes the button cycle,
         * and the wire codec, if it writes the ordinal, changes meaning too.
         */
        EQUAL("="), GREATER(">"), EQUAL_OR_GREATER("\u2265"), TOP_UP("<");

        private final String symbol;

        Comparison(String symbol) {
            this.symbol = symbol;
        }

        /** Short symbol shown for this comparison. */
        public String symbol() {
            return symbol;
        }

        public String translationKey() {
            return "gui.fenralia.comparison." + name().toLowerCase(Locale.ROOT);
        }

        public Comparison next() {
            // Wraps from the last constant back to the first.
            return values()[(ordinal() + 1) % values().length];
        }

        /** The smallest amount a delivery under this comparison can move for a given amount. */
        public long smallestDelivery(long amount) {
            return switch (this) {
                case EQUAL -> amount;
                // GREATER needs strictly more than the amount, so amount 4 can move no less than
                // 5.
                case GREATER -> amount + 1;
                case EQUAL_OR_GREATER -> amount;
                // A top-up may deliver nothing and still be satisfied.
                case TOP_UP -> 0L;
            };
        }
    }

    /**
     * Absent blacklist, cooldown and target keys stand for false, 0 and none, which load reads
     * back as the same values.
     */
    CompoundTag save() {
        CompoundTag tag = content.save();
        if (data != null) tag.put("data", data.copy());
        if (blacklist) tag.putBoolean("blacklist", true);
        tag.putInt("amount", amount);
        // Stored by lowercase name, which load matches case-insensitively.
        tag.putString("comparison", comparison.name().toLowerCase(Locale.ROOT));
        if (cooldown > 0) tag.putInt("cooldown", cooldown);
        if (to != null) tag.put("to", to.save());
        from.save(tag, "from");
        into.save(tag, "into");
        return tag;
    }

    /** `blacklistByDefault` applies only when the entry carries no own blacklist marker. */
    @Nullable
    static ListEntry load(CompoundTag tag, boolean blacklistByDefault) {
        ContentId content = ContentId.load(tag);
        // An entry whose content cannot be read is dropped rather than loaded half-formed.
        if (content == null) return null;
        // An unknown comparison name reads as the default.
        Comparison comparison = Comparison.EQUAL_OR_GREATER;
        for (Comparison candidate : Comparison.values()) {
            if (candidate.name().equalsIgnoreCase(tag.getString("comparison"))) {
                comparison = candidate;
            }
        }
        // A marker of either polarity overrides the default.
        boolean blacklist = tag.contains("blacklist") ? tag.getBoolean("blacklist") : blacklistByDefault;
        // A missing "data" key yields an empty compound, which the constructor turns into null.
        return new ListEntry(content,
                tag.getCompound("data"),
                blacklist,
                Math.max(1, tag.getInt("amount")),
                comparison,
                Math.max(0, tag.getInt("cooldown")),
                PadTarget.load(tag.getCompound("to")),
                SlotSet.load(tag, "from"),
                // A non-negative single "slot" key reads as a one-slot SlotSet.
                tag.contains("slot") && tag.getInt("slot") >= 0
                        ? SlotSet.of(tag.getInt("slot")) : SlotSet.load(tag, "into"));
    }
}
