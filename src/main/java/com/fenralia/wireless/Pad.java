package com.fenralia.wireless;

import com.fenralia.cable.CableUpgrade;
import com.fenralia.cable.ContentId;
import com.fenralia.cable.Resource;
import com.fenralia.cable.ResourceSettings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringUtil;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * One wireless controller: pinned to the block it was made from, optionally linked
 * to a channel, and holding its own {@link PadSettings}.
 *
 * <h2>Personal pads</h2>
 * <p>A controller a player wears is a personal pad, keyed by the player's id and
 * hosted by a player head.</p>
 *
 * <h2>A curios spot is its own pad</h2>
 * <p>Every spot on a multi-slot controller has its own settings and is a pad of its
 * own, found by {@link #slotPad}. Such a pad shares its controller's name and link and
 * is listed under its controller's id.</p>
 */
public final class Pad {

    /** Longest name a pad keeps. */
    public static final int MAX_NAME_LENGTH = 32;

    /** Pad throughput limits. */
    public static final CableUpgrade LIMITS = CableUpgrade.ULTIMATE;

    private static final String ID_LETTERS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final int SHORT_ID_LENGTH = 5;

    // Everything a pad is made from.
    private final UUID id;
    /**
     * For a spot pad this field is unused; name() reads the parent's.
     */
    private String name;
    @Nullable private PadLink link;
    private Block host;
    private final PadSettings settings;
    private final Runnable onChange;

    /** A personal pad as opposed to an ordinary one. See the class description. */
    private final boolean personal;

    /** The controller this pad belongs to, if it is a pad of a curios spot. */
    @Nullable private final Pad parent;

    /** Which spot of {@link #parent} this pad is. */
    private final int slot;

    /** This controller's pads, one per curios spot, made on the first touch. */
    @Nullable private Map<Integer, Pad> slotPads;

    /** Where this pad is listed, Integer.MIN_VALUE when it is not. */
    int listedAs = Integer.MIN_VALUE;

    // Per resource: when the last operation ran. Long.MIN_VALUE means that
    // resource never ran on this pad.
    private final long[] lastOps = new long[Resource.values().length];

    /** Status of each resource's last operation. */
    private final PadStatus[] statuses = new PadStatus[Resource.values().length];

    // Per resource: when something was last received.
    private final long[] lastReceived = new long[Resource.values().length];

    // Per resource: where the current limit window started, and how much has been
    // received within that window.
    private final long[] stretchStart = new long[Resource.values().length];
    /**
     * Can exceed the contract amount; allowance() clamps the result.
     */
    private final long[] takenInStretch = new long[Resource.values().length];

    // Per resource: a counter handing out turns.
    private final int[] turns = new int[Resource.values().length];

    /** What has flowed, kept a second back, so the screen shows a whole second. */
    private final long[] sentNow = new long[Resource.values().length];
    private final long[] sentBefore = new long[Resource.values().length];
    private final long[] receivedNow = new long[Resource.values().length];
    private final long[] receivedBefore = new long[Resource.values().length];
    private long flowSecond;

    /** Until when the contents panel is watched, and the live count behind it, or null. */
    private long watchedUntil = Long.MIN_VALUE;
    @Nullable private ContentFlow contents;

    Pad(UUID id, Block host, PadConfig config, Runnable onChange) {
        this(id, host, config, onChange, false);
    }

    private Pad(UUID id, Block host, PadConfig config, Runnable onChange, boolean personal) {
        this(id, host, cleanName(config.name()), config.link().orElse(null),
                new PadSettings(onChange), onChange, personal, null, -1);
        this.settings.load(config.settings());
    }

    private Pad(UUID id, Block host, String name, @Nullable PadLink link,
                PadSettings settings, Runnable onChange, boolean personal,
                @Nullable Pad parent, int slot) {
        this.personal = personal;
        this.id = id;
        this.host = host;
        this.onChange = onChange;
        this.name = name;
        this.link = link;
        this.settings = settings;
        this.parent = parent;
        this.slot = slot;
        Arrays.fill(lastOps, Long.MIN_VALUE);
        Arrays.fill(statuses, PadStatus.IDLE);
        // Long.MIN_VALUE marks never received, as for lastOps.
        Arrays.fill(lastReceived, Long.MIN_VALUE);
    }

    /**
     * The pad worn by {@code owner}: keyed by their id, hosted by a player head, and
     * linked to the owner's own channel whatever the config says.
     */
    static Pad personal(UUID owner, PadConfig config, Runnable onChange) {
        // The config's own link is replaced by a link to the owner's channel, linked by the owner.
        PadConfig ownerLinked = new PadConfig(config.name(),
                Optional.of(new PadLink(owner, owner)), config.settings());
        return new Pad(owner, Blocks.PLAYER_HEAD, ownerLinked, onChange, true);
    }

    /** Is this the pad of a worn controller rather than of a block in the world? */
    public boolean personal() {
        return this.personal;
    }

    /**
     * The pad this controller has in {@code slot}, made on the first touch and
     * remade whenever the spot's settings or id have changed.
     */
    public Pad slotPad(int slot) {
        if (this.slotPads == null)
            this.slotPads = new HashMap<>();
        Pad pad = this.slotPads.get(slot);
        PadSettings mine = this.settings.slot(slot);
        UUID id = slotPadId(this.id, slot, mine.place());
        // Reference comparison: a replaced settings object, or a spot whose curios place changed
        // its id, gets a fresh pad rather than a stale one.
        if (pad == null || pad.settings != mine || !pad.id.equals(id)) {
            // A spot pad copies name and link at creation, but name() and link() read through the
            // parent, so later renames and relinks still show.
            pad = new Pad(id, this.host, this.name, this.link, mine, this.onChange,
                    this.personal, this, slot);
            this.slotPads.put(slot, pad);
        }
        return pad;
    }

    /**
     * The id a curios spot's pad is known by.
     *
     * <p>A spot with a curios place name is keyed by that name; any other is keyed
     * by its slot number.</p>
     */
    public static UUID slotPadId(UUID controller, int slot) {
        return slotPadId(controller, slot, null);
    }

    public static UUID slotPadId(UUID controller, int slot, @Nullable String place) {
        // Only curios place names key the id, so a spot keeps its id when slot numbers shift; any
        // other place falls back to the slot number.
        String key = place != null && place.startsWith("curios/") ? place : String.valueOf(slot);
        // A name-based UUID is deterministic, so the same controller and key give the same id
        // after every reload.
        return UUID.nameUUIDFromBytes((controller + "/" + key).getBytes(StandardCharsets.UTF_8));
    }

    /** Which spot of {@link #parent} this pad is, negative when it is none. */
    public int slot() {
        return this.slot;
    }

    /**
     * The id this pad is listed under: its own, or its controller's for a spot pad.
     */
    public UUID listedId() {
        return this.parent != null ? this.parent.id : this.id;
    }

    /** A short code: base 32 of the id's top bits, always 5 long. */
    public static String shortId(UUID id) {
        StringBuilder out = new StringBuilder("#");
        long most = id.getMostSignificantBits();
        for (int i = 0; i < SHORT_ID_LENGTH; i++) {
            // Each step takes the next 5 bits from the top of the high long; 5 letters use its top
            // 25 bits, and 0x1F indexes all 32 letters.
            out.append(ID_LETTERS.charAt((int) ((most >>> (64 - 5 * (i + 1))) & 0x1F)));
        }
        return out.toString();
    }

    /** A name as it will be stored: filtered, whitespace trimmed, length capped. */
    public static String cleanName(String raw) {
        String clean = StringUtil.filterText(raw).trim();
        // Trimmed again after cutting, since the cut can leave a trailing space at character 32.
        return clean.length() > MAX_NAME_LENGTH ? clean.substring(0, MAX_NAME_LENGTH).trim() : clean;
    }

    public UUID id() {
        return this.id;
    }

    public String name() {
        return this.parent != null ? this.parent.name() : this.name;
    }

    /**
     * Settings change listeners fire only when the cleaned name really differs.
     */
    public void rename(String newName) {
        String clean = cleanName(newName);
        if (!clean.equals(this.name)) {
            this.name = clean;
            this.onChange.run();
        }
    }

    /** Null when unlinked; a spot pad reports its controller's link. */
    @Nullable
    public PadLink link() {
        return this.parent != null ? this.parent.link() : this.link;
    }

    public void setLink(@Nullable PadLink link) {
        this.link = link;
        this.onChange.run();
    }

    public Block host() {
        return this.host;
    }

    /** The block it was made from is still what is here. */
    public boolean hostedBy(BlockState state) {
        return !state.isAir() && state.is(this.host);
    }

    /** The same pad on a different block. */
    void rehost(Block block) {
        if (block != this.host) {
            this.host = block;
            this.onChange.run();
        }
    }

    public PadSettings settings() {
        return this.settings;
    }

    /** Its current name, link and settings. */
    public PadConfig snapshot() {
        return new PadConfig(this.name, Optional.ofNullable(this.link), this.settings.save());
    }

    /** Replaces name, link and settings, keeping id and host. */
    void apply(PadConfig config) {
        this.name = cleanName(config.name());
        this.link = config.link().orElse(null);
        this.settings.replace(config.settings());
    }

    /** Its config, or nothing when name, link and settings are all at their defaults. */
    public Optional<PadConfig> config() {
        // Nothing to save when every field is at its default, so such pads can be left out of
        // storage.
        boolean saved = !this.name.isEmpty()
                || this.link != null
                || !this.settings.isDefault();
        return saved ? Optional.of(new PadConfig(this.name, Optional.ofNullable(this.link),
                this.settings.save())) : Optional.empty();
    }

    // Timing and accounting, per resource.

    /**
     * Ticks since {@code resource}'s last operation. A pad that never ran is treated
     * as having run {@code offset} (mod {@code interval}) ticks ago, which staggers
     * fresh pads.
     */
    long ticksSinceOp(Resource resource, int interval, long time, int offset) {
        // Long.MIN_VALUE marks a resource that never ran; the first call replaces it with a real
        // tick, so the subtraction below cannot overflow.
        if (this.lastOps[resource.ordinal()] == Long.MIN_VALUE) {
            // floorMod keeps the stagger in 0..interval-1 even for a negative offset: offset -3
            // with interval 10 backdates the pad by 7 ticks.
            this.lastOps[resource.ordinal()] = time - Math.floorMod(offset, interval);
        }
        return time - this.lastOps[resource.ordinal()];
    }

    /**
     * What is left of the current interval's allowance for {@code resource}, shared
     * by everything this pad receives.
     */
    long allowance(Resource resource, long time) {
        ResourceSettings contract = this.settings.of(resource);
        // The window restarts once a full interval has passed, or when time runs backwards, so a
        // clock reset cannot leave a pad stuck with an old window; an interval of 20 and a start
        // of 100 reopens at tick 120.
        int r = resource.ordinal();
        // A negative interval-less comparison also covers the first call, when stretchStart is 0.
        if (time - this.stretchStart[r] >= contract.interval(LIMITS) || time < this.stretchStart[r]) {
            this.stretchStart[r] = time;
            this.takenInStretch[r] = 0;
        }
        // Clamped at zero because one receipt can take more than is left, which drives the taken
        // count past the contract amount.
        return Math.max(0, contract.amount(LIMITS) - this.takenInStretch[r]);
    }

    void operated(Resource resource, long time, PadStatus status) {
        this.lastOps[resource.ordinal()] = time;
        this.statuses[resource.ordinal()] = status;
    }

    PadStatus sendStatus(Resource resource) {
        return this.statuses[resource.ordinal()];
    }

    /** The next turn for {@code resource}, counted separately per resource. */
    int nextTurn(Resource resource) {
        return this.turns[resource.ordinal()]++;
    }

    /**
     * Something was received: the receive clock is reset, the amount is taken from
     * the allowance, and it is counted in the flow and the contents.
     */
    void received(Resource resource, @Nullable ContentId content, long amount, long time) {
        this.lastReceived[resource.ordinal()] = time;
        this.takenInStretch[resource.ordinal()] += amount;
        // Rolled before adding, so an amount received in a new second is not counted into the old
        // one.
        roll(time);
        this.receivedNow[resource.ordinal()] += amount;
        countContent(resource, false, content, amount, time);
    }

    /** Something was sent: counted in the flow. */
    void sent(Resource resource, long amount, long time) {
        roll(time);
        this.sentNow[resource.ordinal()] += amount;
    }

    /** Keeps counting contents until {@code watchedUntil}. */
    public void watch(long watchedUntil) {
        this.watchedUntil = watchedUntil;
        if (this.contents == null)
            this.contents = new ContentFlow();
    }

    /** Counts what crosses while the contents are watched. */
    void countContent(Resource resource, boolean sending, @Nullable ContentId content,
            long amount, long time) {
        if (this.contents == null || content == null) {
            return;
        }
        // An expired watch drops the counts, so moving() returns nothing until watch() is called
        // again.
        if (time > watchedUntil) {
            this.contents = null; // The watch ran out: stop counting.
            return;
        }
        this.contents.count(new ContentFlow.Key(resource, sending, content), amount, time);
    }

    /** What flowed here in the last full second, largest first, or nothing if unwatched. */
    public List<Moving> moving(long time) {
        return this.contents == null ? List.of() : this.contents.lastSecond(time);
    }

    /** One kind of content and direction of flow through a pad. */
    public record Moving(Resource resource, boolean sending, ContentId content, long amount) {
    }

    /**
     * Per-second counts by resource, direction and content, with the previous full
     * second kept for reading.
     */
    private static final class ContentFlow {

        /** Cap on distinct entries counted in one second. */
        private static final int MOST = 64;

        private record Key(Resource resource, boolean sending, ContentId content) {
        }

        private Map<Key, Long> now = new HashMap<>();
        private Map<Key, Long> before = Map.of();
        private long second;

        void count(Key key, long amount, long time) {
            roll(time);
            // Past 64 distinct entries a second, new keys are dropped, but keys already present
            // keep adding.
            if (this.now.size() < MOST || this.now.containsKey(key)) {
                this.now.merge(key, amount, Long::sum);
            }
        }

        /** The previous second's counts, largest first. */
        List<Moving> lastSecond(long time) {
            roll(time);
            List<Moving> out = new ArrayList<>(this.before.size());
            this.before.forEach((key, amount) -> out.add(
                    new Moving(key.resource(), key.sending(), key.content(), amount)));
            out.sort(Comparator.comparingLong(Moving::amount).reversed());
            return out;
        }

        private void roll(long time) {
            // 20 ticks make one second; tick 45 falls in second 2.
            long s = time / 20;
            if (s != this.second) {
                // The previous counts are kept only when the new second directly follows; after a
                // gap the last full second saw nothing, so it reads empty.
                this.before = s == this.second + 1 ? this.now : Map.of();
                this.now = new HashMap<>();
                this.second = s;
            }
        }
    }

    /** A direction's flow in the last full second. */
    public long flow(Resource resource, boolean send, long time) {
        roll(time);
        return (send ? sentBefore : receivedBefore)[resource.ordinal()];
    }

    private void roll(long time) {
        long second = time / 20;
        if (second != this.flowSecond) {
            // Same rule as in ContentFlow: after a skipped second, the last full second's flow is
            // zero.
            boolean adjacent = second == this.flowSecond + 1;
            for (int i = 0; i < this.sentNow.length; i++) {
                this.sentBefore[i] = adjacent ? this.sentNow[i] : 0;
                this.receivedBefore[i] = adjacent ? this.receivedNow[i] : 0;
                this.sentNow[i] = 0;
                this.receivedNow[i] = 0;
            }
            this.flowSecond = second;
        }
    }

    /** When something of {@code resource} was last received. */
    long lastReceived(Resource resource) {
        return this.lastReceived[resource.ordinal()];
    }

    /** A copy of when each resource last ran. */
    public long[] lastOps() {
        return this.lastOps.clone();
    }

    CompoundTag save() {
        CompoundTag out = new CompoundTag();
        out.putUUID("id", this.id);
        out.putString("host", BuiltInRegistries.BLOCK.getKey(this.host).toString());
        // An empty name is left out; load reads a missing string as empty, which restores the same
        // pad.
        if (!this.name.isEmpty()) {
            out.putString("name", this.name);
        }
        if (this.link != null) {
            out.put("link", this.link.save());
        }
        out.put("settings", this.settings.save());
        return out;
    }

    static Pad load(CompoundTag in, Runnable onChange) {
        ResourceLocation hostId = ResourceLocation.tryParse(in.getString("host"));
        // An unreadable or unknown host id becomes air, which hostedBy never matches.
        Block host = hostId == null ? Blocks.AIR
                : BuiltInRegistries.BLOCK.getOptional(hostId).orElse(Blocks.AIR);
        // Older saves kept separate send and receive ends; either one is taken.
        PadLink link = PadLink.load(in.getCompound("link"));
        if (link == null) {
            link = PadLink.load(in.getCompound("send"));
        }
        if (link == null) {
            link = PadLink.load(in.getCompound("receive"));
        }
        // Older still: a bare channel and who linked it.
        if (link == null && in.hasUUID("channel") && in.hasUUID("linked_by")) {
            link = new PadLink(in.getUUID("channel"), in.getUUID("linked_by"));
        }
        // A pad saved without an id gets a fresh one.
        UUID id = in.hasUUID("id") ? in.getUUID("id") : UUID.randomUUID();
        return new Pad(id, host, new PadConfig(in.getString("name"),
                Optional.ofNullable(link), in.getCompound("settings")), onChange);
    }
}
