package com.fenralia.wireless;

import com.fenralia.cable.Distribution;
import com.fenralia.cable.Resource;
import com.fenralia.cable.ResourceSettings;
import com.fenralia.cable.SideSettings;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * What a wireless pad is set to: the resources it sends and the resources it
 * receives, the {@linkplain PadTarget targets} each is sent to, the sources each
 * is accepted from, and per-target priorities.
 *
 * <p>Sending and receiving are independent per resource.
 *
 * <p>A pad with several slots keeps one of these per slot, made through
 * {@link #slot}; the slots share their parent's byte budget.
 */
public final class PadSettings extends SideSettings {

    /**
     * Most entries a target, source or priority list holds per resource.
     */
    public static final int MAX_TARGETS = 64;

    private final Set<Resource> sending = EnumSet.noneOf(Resource.class);
    private final Set<Resource> receiving = EnumSet.noneOf(Resource.class);
    /** The resources that are not sent to the own network. */
    private final Set<Resource> skipOwn = EnumSet.noneOf(Resource.class);
    private final Map<Resource, Choices> targets = new EnumMap<>(Resource.class);
    private final Map<Resource, Choices> sources = new EnumMap<>(Resource.class);
    /**
     * Per-resource priorities, only for the targets that have one.
     */
    private final Map<Resource, Map<PadTarget, Integer>> priorities = new EnumMap<>(Resource.class);
    private final Map<Integer, PadSettings> slots = new TreeMap<>();
    /** The settings this is a slot of; null for the top-level settings. */
    @Nullable private final PadSettings parent;

    /** Slots whose place is gone are parked from this number on, clear of real slot numbers. */
    private static final int WAITING_SLOTS = 10000;

    /**
     * The byte limit of a slot, and of top-level settings that have slots.
     */
    private static final int PERSONAL_BYTES = 786432;

    /**
     * The byte budget the top-level settings and all their slots together are held to on load.
     */
    private static final int LOAD_BYTES = 1024 * 1024;

    /**
     * Bumped whenever the send/receive roles or sources change, or settings are loaded;
     * the parent counts its slots' changes too.
     */
    private int listing;

    /**
     * The place these settings belong to, so a slot's settings can follow it when slots move.
     */
    @Nullable private String place;

    /** The chosen and the skipped pads or groups for one resource in one direction. */
    private final class Choices {
        private final Set<PadTarget> chosen = new LinkedHashSet<>();
        private final Set<PadTarget> skipped = new LinkedHashSet<>();

        /**
         * Un-skipping first keeps an entry from being chosen and skipped at once.
         */
        void add(PadTarget place) {
            set(skipped, place, false);
            set(chosen, place, true);
        }

        void remove(PadTarget place) {
            set(chosen, place, false);
        }

        void skip(PadTarget place, boolean skip) {
            set(skipped, place, skip);
        }

        /**
         * Null clears both lists, leaving nothing chosen.
         */
        void only(@Nullable PadTarget place) {
            chosen.clear();
            skipped.clear();
            if (place != null) {
                chosen.add(place);
            }
        }

        boolean isEmpty() {
            return chosen.isEmpty() && skipped.isEmpty();
        }

        void save(CompoundTag tag, String chosenKey, String skippedKey) {
            put(tag, chosenKey, chosen);
            put(tag, skippedKey, skipped);
        }

        void load(CompoundTag tag, String chosenKey, String skippedKey) {
            // Clearing first makes a load replace the lists rather than add to them.
            only(null);
            read(tag.getList(chosenKey, Tag.TAG_COMPOUND), chosen);
            read(tag.getList(skippedKey, Tag.TAG_COMPOUND), skipped);
        }
    }

    /** Top-level settings; per-slot ones come from {@link #slot}. */
    public PadSettings(Runnable onChange) {
        this(onChange, null);
    }

    private PadSettings(Runnable onChange, @Nullable PadSettings parent) {
        super(onChange, Distribution.EVEN);
        this.parent = parent;
        for (Resource resource : Resource.values()) {
            targets.put(resource, new Choices());
            sources.put(resource, new Choices());
            priorities.put(resource, new LinkedHashMap<>());
        }
    }

    /** Settings loaded from saved state, their changes unwatched. */
    public static PadSettings of(CompoundTag tag) {
        PadSettings settings = new PadSettings(() -> {});
        settings.load(tag);
        return settings;
    }

    /** Whether the pad sends this resource. */
    public boolean sends(Resource resource) {
        return sending.contains(resource);
    }

    /** Set whether the pad sends this resource. */
    public void setSends(Resource resource, boolean sends) {
        // The role is only marked changed when the set really changed, so repeated calls don't
        // bump the listing.
        if (sends ? sending.add(resource) : sending.remove(resource)) {
            listed();
            changed();
        }
    }

    /**
     * Bumps the listing here and in the parent.
     */
    private void listed() {
        listing++;
        if (parent != null) {
            parent.listed();
        }
    }

    /** The place these settings belong to, or null. */
    @Nullable
    public String place() {
        return place;
    }

    /** How often the listing has changed, see the field. */
    public int listing() {
        return listing;
    }

    /** Whether the pad receives this resource. */
    public boolean receives(Resource resource) {
        return receiving.contains(resource);
    }

    /** Set whether the pad receives this resource. */
    public void setReceives(Resource resource, boolean receives) {
        if (receives ? receiving.add(resource) : receiving.remove(resource)) {
            listed();
            changed();
        }
    }

    /** Whether the pad sends anything. */
    public boolean sendsAny() {
        return !sending.isEmpty();
    }

    /** Whether the pad receives anything. */
    public boolean receivesAny() {
        return !receiving.isEmpty();
    }

    /** Whether this resource is also sent to the own network. */
    public boolean sendsToOwn(Resource resource) {
        return !skipOwn.contains(resource);
    }

    /** Set whether this resource is also sent to the own network. */
    public void setSendsToOwn(Resource resource, boolean own) {
        // The set holds the opposite of the flag: sending to the own network means removing from
        // it.
        if (own ? skipOwn.remove(resource) : skipOwn.add(resource)) {
            changed();
        }
    }

    /**
     * The pads and groups this resource is sent to.
     *
     * @return the chosen targets; the skipped ones are not included
     */
    public Set<PadTarget> targets(Resource resource) {
        return Collections.unmodifiableSet(targets.get(resource).chosen);
    }

    /** Send this resource to this pad or group. */
    public void addTarget(Resource resource, PadTarget target) {
        targets.get(resource).add(target);
    }

    /**
     * Send this resource to the own network only, or to this target only; priorities
     * of every other target are dropped.
     */
    public void setOnlyTarget(Resource resource, PadTarget target, boolean own) {
        if (own) {
            skipOwn.remove(resource);
        } else {
            skipOwn.add(resource);
        }
        targets.get(resource).only(own ? null : target);
        // The target's own priority is kept even when the own network is chosen instead.
        priorities.get(resource).keySet().removeIf(place -> !place.equals(target));
        changed();
    }

    /** Stop sending this resource to this pad or group. */
    public void removeTarget(Resource resource, PadTarget target) {
        // The priority is dropped before unticking so a target can't keep a rank after leaving the
        // list.
        boolean ranked = priorities.get(resource).remove(target) != null;
        /*
         * Unticking a chosen target marks the change itself; only a dropped
         * priority on an unticked target needs it here.
         */
        boolean ticked = targets.get(resource).chosen.contains(target);
        // The tick is read before removal; afterwards it would always be false.
        targets.get(resource).remove(target);
        if (ranked && !ticked) {
            changed();
        }
    }

    /** The pads and groups this resource is not sent to. */
    public Set<PadTarget> skippedTargets(Resource resource) {
        return Collections.unmodifiableSet(targets.get(resource).skipped);
    }

    /** Set whether this resource skips this pad or group. */
    public void setTargetSkipped(Resource resource, PadTarget target, boolean skipped) {
        targets.get(resource).skip(target, skipped);
    }

    /**
     * The priority this resource has for this pad or group.
     *
     * @return the priority, 0 if none is set
     */
    public int priority(Resource resource, PadTarget target) {
        return priorities.get(resource).getOrDefault(target, 0);
    }

    /** Whether this pad or group has a priority set for this resource. */
    public boolean hasPriority(Resource resource, PadTarget target) {
        return priorities.get(resource).containsKey(target);
    }

    /** Give this pad or group a priority for this resource, clamped to -99..99; a full list refuses new targets. */
    public void setPriority(Resource resource, PadTarget target, int priority) {
        int limited = Math.clamp(priority, ResourceSettings.MIN_PRIORITY, ResourceSettings.MAX_PRIORITY);
        Map<PadTarget, Integer> ranked = priorities.get(resource);
        // A target that already has a priority may always be updated, even on a full list.
        if (!ranked.containsKey(target) && ranked.size() >= MAX_TARGETS) {
            return;
        }
        Integer before = ranked.put(target, limited);
        // Unboxed compare; a repeated equal priority marks no change.
        if (before == null || before != limited) {
            changed();
        }
    }

    /** Remove the priority of this pad or group for this resource. */
    public void clearPriority(Resource resource, PadTarget target) {
        if (priorities.get(resource).remove(target) != null) {
            changed();
        }
    }

    /** Forget every target, skip and priority the test says is gone. */
    public void dropTargets(Predicate<PadTarget> gone) {
        boolean dropped = false;
        for (Resource resource : Resource.values()) {
            Choices choices = targets.get(resource);
            dropped |= choices.chosen.removeIf(gone);
            dropped |= choices.skipped.removeIf(gone);
            dropped |= priorities.get(resource).keySet().removeIf(gone);
        }
        if (dropped) {
            changed();
        }
    }

    /**
     * Whether any target has a nonzero priority for this resource.
     */
    public boolean hasPriorities(Resource resource) {
        return priorities.get(resource).values().stream().anyMatch(priority -> priority != 0);
    }

    /**
     * The priority for a pad: looked up by the pad, then by the listed pad, then by
     * its group and its network; 0 if none matches.
     */
    public int priorityOf(Resource resource, UUID pad, UUID listed, @Nullable UUID network, String name) {
        Map<PadTarget, Integer> ranked = priorities.get(resource);
        if (ranked.isEmpty()) {
            return 0;
        }
        // The first match wins: the exact pad, then the listed pad, then the group by network and
        // name, then the whole network.
        Integer priority = ranked.get(PadTarget.pad(pad));
        // Listed and pad being the same id would only repeat the first lookup.
        if (priority == null && !listed.equals(pad)) {
            priority = ranked.get(PadTarget.pad(listed));
        }
        if (priority == null && network != null) {
            priority = ranked.get(PadTarget.group(network, name));
            if (priority == null) {
                priority = ranked.get(PadTarget.network(network));
            }
        }
        return priority == null ? 0 : priority;
    }

    /**
     * The pads and groups this resource is accepted from. Nothing chosen accepts
     * from everyone.
     *
     * @return the chosen sources; the skipped ones are not included
     */
    public Set<PadTarget> sources(Resource resource) {
        return Collections.unmodifiableSet(sources.get(resource).chosen);
    }

    /** Accept this resource from this pad or group. */
    public void addSource(Resource resource, PadTarget source) {
        // Source changes bump the listing before the edit, so watchers see them even when the list
        // is full and nothing is added.
        listed();
        sources.get(resource).add(source);
    }

    /** Accept this resource from this pad or group only. */
    public void setOnlySource(Resource resource, PadTarget source) {
        listed();
        sources.get(resource).only(source);
        changed();
    }

    /** Stop accepting this resource from this pad or group. */
    public void removeSource(Resource resource, PadTarget source) {
        listed();
        sources.get(resource).remove(source);
    }

    /** The pads and groups this resource is refused from. */
    public Set<PadTarget> skippedSources(Resource resource) {
        return Collections.unmodifiableSet(sources.get(resource).skipped);
    }

    /** Set whether this resource is refused from this pad or group. */
    public void setSourceSkipped(Resource resource, PadTarget source, boolean skipped) {
        listed();
        sources.get(resource).skip(source, skipped);
    }

    /**
     * Move the slots' settings to where their places now are. A slot whose place is
     * still at its number stays; one whose place moved follows it, and one whose place
     * is gone is parked from {@link #WAITING_SLOTS} on. Settings without a place learn
     * the place at their slot.
     *
     * <p>Moved slots leave the map before any of them lands, so one move never
     * blocks another.
     *
     * @param places the place at each slot number now
     * @return whether anything moved
     */
    public boolean realign(List<String> places) {
        Map<String, Integer> byPlace = new HashMap<>();
        for (int i = 0; i < places.size(); i++) {
            byPlace.put(places.get(i), i);
        }
        Map<Integer, PadSettings> moving = new TreeMap<>();
        boolean learned = false;
        Iterator<Map.Entry<Integer, PadSettings>> it = slots.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, PadSettings> entry = it.next();
            int slot = entry.getKey();
            PadSettings settings = entry.getValue();
            String here = slot < places.size() ? places.get(slot) : null;
            // Settings without a place only learn it and never move this call.
            if (settings.place == null) {
                if (here != null) {
                    settings.place = here;
                    learned = true;
                }
                continue;
            }
            if (settings.place.equals(here)) {
                continue;
            }
            Integer now = byPlace.get(settings.place);
            // A moved slot goes to its place's new number; a gone one parks at WAITING_SLOTS plus
            // its number, e.g. slot 3 parks at 10003, and one already parked keeps its number.
            int to = now != null ? now : slot >= WAITING_SLOTS ? slot : WAITING_SLOTS + slot;
            // Removing through the iterator keeps the walk over slots valid; landing waits until
            // every mover is out, so two slots swapping places both arrive.
            if (to != slot) {
                it.remove();
                moving.put(to, settings);
            }
        }
        for (Map.Entry<Integer, PadSettings> entry : moving.entrySet()) {
            int to = entry.getKey();
            // A taken number is passed over: a real slot number jumps into the parked range, a
            // parked one walks up by one, so nothing already in the map is overwritten.
            while (slots.containsKey(to)) {
                to = to < WAITING_SLOTS ? WAITING_SLOTS + to : to + 1;
            }
            slots.put(to, entry.getValue());
        }
        if (!moving.isEmpty() || learned) {
            listed();
            changed();
        }
        // Learning a place alone counts as a change but not as a move.
        return !moving.isEmpty();
    }

    /**
     * The settings of this slot, created empty on first asking.
     */
    public PadSettings slot(int slot) {
        // Each new slot reports its changes through the parent and bumps the parent's listing too.
        return slots.computeIfAbsent(slot, key -> new PadSettings(this::changed, this));
    }

    /** Slots, and top-level settings that have slots, get the smaller per-slot limit. */
    @Override
    protected int maxBytes() {
        // A parent with even one slot drops to the per-slot limit.
        return parent != null || !slots.isEmpty() ? PERSONAL_BYTES : super.maxBytes();
    }

    /** One budget for the top-level settings and all their slots, whoever asks. */
    @Override
    protected long budgetUsed() {
        if (parent != null) {
            // Slots hand the question to the parent, so every slot sees the same total.
            return parent.budgetUsed();
        }
        long bytes = entryBytes();
        for (PadSettings slot : slots.values()) {
            bytes += slot.entryBytes();
        }
        return bytes;
    }

    /** Every slot with its own settings, ordered by slot number. */
    public Map<Integer, PadSettings> slots() {
        return Collections.unmodifiableMap(slots);
    }

    /**
     * Send or receive a resource exactly when any slot does.
     */
    void sendAndReceiveAsSlots() {
        for (Resource resource : Resource.values()) {
            // Each setter marks a change only where the role really flips.
            setSends(resource, slots.values().stream().anyMatch(settings -> settings.sends(resource)));
            setReceives(resource, slots.values().stream().anyMatch(settings -> settings.receives(resource)));
        }
    }

    /**
     * Whether this pad accepts the resource from that sender. Slots accept anything;
     * a sender chosen by its pad is always accepted; otherwise skipped ones are refused
     * and, when any are chosen, only the chosen are accepted.
     */
    public boolean accepts(Resource resource, UUID sender, @Nullable UUID network, String name) {
        // Slots take anything; only top-level settings filter by source.
        if (parent != null) {
            return true;
        }
        Choices from = sources.get(resource);
        // An exact pad choice beats any skip, even a skip of its own group or network.
        if (from.chosen.contains(PadTarget.pad(sender))) {
            return true;
        }
        if (includes(from.skipped, sender, network, name)) {
            return false;
        }
        // An empty chosen list accepts everyone who isn't skipped.
        return from.chosen.isEmpty() || includes(from.chosen, sender, network, name);
    }

    /**
     * Whether sending the resource to that receiver is skipped: it matches a skipped
     * entry and is not chosen by its pad.
     */
    public boolean skips(Resource resource, UUID receiver, @Nullable UUID network, String name) {
        Choices to = targets.get(resource);
        // The empty check spares building a pad target when nothing is skipped.
        return !to.skipped.isEmpty()
                && !to.chosen.contains(PadTarget.pad(receiver))
                && includes(to.skipped, receiver, network, name);
    }

    private static boolean includes(Set<PadTarget> targets, UUID pad, @Nullable UUID network, String name) {
        for (PadTarget target : targets) {
            if (target.includes(pad, network, name)) {
                return true;
            }
        }
        return false;
    }

    /** The one way an entry enters a list or leaves it, marking a change only where the list changed. */
    private void set(Set<PadTarget> targets, PadTarget target, boolean in) {
        // A full list refuses new entries silently; removal always goes through, so a full list
        // can still shrink.
        if (in ? targets.size() < MAX_TARGETS && targets.add(target) : targets.remove(target)) {
            changed();
        }
    }

    /** Whether nothing differs from the defaults, slots included. */
    @Override
    public boolean isDefault() {
        return super.isDefault()
                && sending.isEmpty() && receiving.isEmpty() && skipOwn.isEmpty()
                && slots.values().stream().allMatch(PadSettings::isDefault)
                && targets.values().stream().allMatch(Choices::isEmpty)
                && sources.values().stream().allMatch(Choices::isEmpty)
                && priorities.values().stream().allMatch(Map::isEmpty);
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = super.save();
        if (place != null) {
            tag.putString("place", place);
        }
        tag.put("sending", keys(sending));
        tag.put("receiving", keys(receiving));
        CompoundTag destinations = new CompoundTag();
        for (Resource resource : Resource.values()) {
            CompoundTag saved = new CompoundTag();
            if (skipOwn.contains(resource)) {
                saved.putBoolean("skip_own", true);
            }
            targets.get(resource).save(saved, "to", "skip_to");
            sources.get(resource).save(saved, "from", "skip_from");
            Map<PadTarget, Integer> ranked = priorities.get(resource);
            if (!ranked.isEmpty()) {
                ListTag list = new ListTag();
                ranked.forEach((target, priority) -> {
                    CompoundTag entry = target.save();
                    entry.putInt("priority", priority);
                    list.add(entry);
                });
                saved.put("priorities", list);
            }
            // Resources with nothing set aren't written.
            if (!saved.isEmpty()) {
                destinations.put(resource.key(), saved);
            }
        }
        if (!destinations.isEmpty()) {
            tag.put("destinations", destinations);
        }
        CompoundTag slotsTag = new CompoundTag();
        slots.forEach((slot, settings) -> {
            // Default slots aren't written, so they come back absent and are recreated empty on
            // demand.
            if (!settings.isDefault()) {
                slotsTag.put(String.valueOf(slot), settings.save());
            }
        });
        if (!slotsTag.isEmpty()) {
            tag.put("slots", slotsTag);
        }
        return tag;
    }

    /** Load these settings and mark them changed. */
    public void replace(CompoundTag tag) {
        load(tag);
        changed();
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        // Loading bumps only this listing, not the parent's.
        listing++;
        place = tag.contains("place") ? tag.getString("place") : null;
        sending.clear();
        receiving.clear();
        skipOwn.clear();
        slots.clear();
        CompoundTag slotsTag = tag.getCompound("slots");
        for (String key : slotsTag.getAllKeys()) {
            try {
                // A slot is loaded before it joins the map, so a key that isn't a number leaves
                // nothing behind.
                PadSettings settings = new PadSettings(this::changed, this);
                settings.load(slotsTag.getCompound(key));
                // Slots accept from anyone, so their sources are cleared.
                settings.sources.values().forEach(choices -> choices.only(null));
                // A repeated number keeps the last loaded slot.
                slots.put(Integer.parseInt(key), settings);
            } catch (NumberFormatException e) {
                // a key that isn't a slot number is skipped
            }
        }
        /*
         * Drop entries from the biggest slot until everything fits the load budget.
         */
        while (budgetUsed() > LOAD_BYTES) {
            // The biggest slot is trimmed one entry at a time; the loop stops when no slot is left
            // or the biggest has nothing more it can drop, so it may still end over budget.
            PadSettings biggest = slots.values().stream()
                    .max(Comparator.comparingLong(SideSettings::entryBytes))
                    .orElse(null);
            if (biggest == null || !biggest.dropLastEntry()) {
                break;
            }
        }
        readKeys(tag.getList("sending", Tag.TAG_STRING), sending);
        readKeys(tag.getList("receiving", Tag.TAG_STRING), receiving);
        CompoundTag modes = tag.getCompound("modes");
        CompoundTag destinations = tag.getCompound("destinations");
        /*
         * Older saves: a per-resource mode stood for sending or receiving, and
         * targets were kept apart from the destinations.
         */
        CompoundTag oldTargets = tag.getCompound("targets");
        for (Resource resource : Resource.values()) {
            // Old modes add to the new lists rather than replace them, so a save with both keeps
            // both.
            switch (modes.getString(resource.key())) {
                case "send" -> sending.add(resource);
                case "receive" -> receiving.add(resource);
                default -> {}
            }
            CompoundTag saved = destinations.getCompound(resource.key());
            if (saved.getBoolean("skip_own")) {
                skipOwn.add(resource);
            }
            Choices to = targets.get(resource);
            to.load(saved, "to", "skip_to");
            /*
             * Older saves listed networks and pads by id.
             */
            readIds(saved.getList("networks", Tag.TAG_INT_ARRAY), to.chosen, true);
            readIds(saved.getList("pads", Tag.TAG_INT_ARRAY), to.chosen, false);
            ListTag oldPads = oldTargets.getList(resource.key(), Tag.TAG_INT_ARRAY);
            if (!oldPads.isEmpty()) {
                readIds(oldPads, to.chosen, false);
                /*
                 * Old target lists didn't send to the own network.
                 */
                skipOwn.add(resource);
            }
            sources.get(resource).load(saved, "from", "skip_from");
            Map<PadTarget, Integer> ranked = priorities.get(resource);
            ranked.clear();
            ListTag list = saved.getList("priorities", Tag.TAG_COMPOUND);
            // Priorities past MAX_TARGETS are dropped, and loaded values are clamped like set
            // ones.
            for (int i = 0; i < list.size() && ranked.size() < MAX_TARGETS; i++) {
                PadTarget target = PadTarget.load(list.getCompound(i));
                int priority = Math.clamp(list.getCompound(i).getInt("priority"), ResourceSettings.MIN_PRIORITY, ResourceSettings.MAX_PRIORITY);
                // Entries that don't load as a target are skipped, but their value was still read.
                if (target != null) {
                    ranked.put(target, priority);
                }
            }
        }
    }

    private static void put(CompoundTag tag, String key, Set<PadTarget> targets) {
        if (!targets.isEmpty()) {
            ListTag list = new ListTag();
            targets.forEach(target -> list.add(target.save()));
            tag.put(key, list);
        }
    }

    private static ListTag keys(Set<Resource> resources) {
        ListTag list = new ListTag();
        resources.forEach(resource -> list.add(StringTag.valueOf(resource.key())));
        return list;
    }

    private static void readKeys(ListTag list, Set<Resource> into) {
        for (int i = 0; i < list.size(); i++) {
            for (Resource resource : Resource.values()) {
                // Unknown keys are ignored; a key is matched against every resource.
                if (resource.key().equals(list.getString(i))) {
                    into.add(resource);
                }
            }
        }
    }

    private static void read(ListTag list, Set<PadTarget> into) {
        // Reading stops once the set is full, so a save can't grow a list past MAX_TARGETS.
        for (int i = 0; i < list.size() && into.size() < MAX_TARGETS; i++) {
            PadTarget target = PadTarget.load(list.getCompound(i));
            if (target != null) {
                into.add(target);
            }
        }
    }

    private static void readIds(ListTag list, Set<PadTarget> into, boolean networks) {
        for (int i = 0; i < list.size() && into.size() < MAX_TARGETS; i++) {
            UUID id = NbtUtils.loadUUID(list.get(i));
            into.add(networks ? PadTarget.network(id) : PadTarget.pad(id));
        }
    }
}
