/*
 * Holds one resource's transfer settings for a cable: a filter list and a rule list of ListEntry
 * values, plus interval, amount, slot sets, distribution, priority and schedule hours. List edits
 * go through shared helpers that first normalise an entry with limited(), reject duplicates
 * through a per-list Key set, and ask the room predicate whether the change in saved bytes fits
 * before mutating. The helpers keep entryBytes and the key sets in step with the lists. Setters
 * and list edits report through onChange, and save/load round-trip everything through a
 * CompoundTag, leaving out several fields while they hold their defaults.
 */
package com.fenralia.cable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ResourceSettings {
    public static final int MAX_ENTRIES = 256;
    public static final int MIN_INTERVAL = 1;
    public static final int MAX_INTERVAL = 1200;
    public static final int INTERVAL_STEP = 5;
    public static final int MIN_PRIORITY = -99;
    public static final int MAX_PRIORITY = 99;
    private static final int DEFAULT_FROM = 6;
    private static final int DEFAULT_TO = 18;

    private final Resource resource;
    private final Runnable onChange;
    /**
     * Given the byte growth of a list edit, which is negative when an entry shrinks; a false
     * answer vetoes the edit before anything changes.
     */
    private final LongPredicate room;
    private final List<ListEntry> filter = new ArrayList<>();
    private final List<ListEntry> rules = new ArrayList<>();
    /**
     * Mirror the Keys of filter and rules so duplicate checks need no scan; every helper that
     * touches a list updates its set in the same step.
     */
    private final Set<Key> filterKeys = new HashSet<>();
    private final Set<Key> ruleKeys = new HashSet<>();
    /**
     * Running sum of the saved sizes of all entries in both lists, adjusted by each edit and
     * recomputed from scratch on load.
     */
    private long entryBytes;
    private int interval = MIN_INTERVAL;
    private int amount;
    private SlotSet takeFrom = SlotSet.ANY;
    private SlotSet sendInto = SlotSet.ANY;
    private SlotSet receiveInto = SlotSet.ANY;
    /**
     * Kept apart from distribution so isDefault and save can tell whether the current choice
     * differs from the constructor's.
     */
    private final Distribution defaultDistribution;
    private Distribution distribution;
    private int priority;
    private Schedule schedule = Schedule.ALWAYS;
    private int from = DEFAULT_FROM;
    private int to = DEFAULT_TO;

    ResourceSettings(Resource resource, Runnable onChange, LongPredicate room, Distribution distribution) {
        this.resource = resource;
        this.onChange = onChange;
        this.room = room;
        // Starts at maxAmount, the same value isDefault and load treat as the default.
        this.amount = maxAmount(resource);
        this.defaultDistribution = distribution;
        this.distribution = distribution;
    }

    public static int maxAmount(Resource resource) {
        return CableUpgrade.ULTIMATE.capacity(resource);
    }

    // ---- filter: the items this resource may carry ----

    public List<ListEntry> filter() {
        return Collections.unmodifiableList(filter);
    }

    public boolean addFilter(ListEntry entry) {
        return add(filter, entry);
    }

    /** Replaces filter entry {@code index}. */
    public boolean setFilter(int index, ListEntry entry) {
        return set(filter, index, entry, null);
    }

    /**
     * When replacing is non-null the edit only proceeds if the entry at index still equals it, so
     * a stale index is refused instead of overwriting a different entry.
     */
    public boolean setFilter(int index, ListEntry entry, @Nullable ListEntry replacing) {
        return set(filter, index, entry, replacing);
    }

    public void removeFilter(int index) {
        remove(filter, index, null);
    }

    /**
     * A non-null expected must equal the entry at index, or nothing is removed and onChange is not
     * run.
     */
    public void removeFilter(int index, @Nullable ListEntry expected) {
        remove(filter, index, expected);
    }

    public void clearFilter() { clear(filter); }

    @Nullable
    public ListEntry firstAllowing(Candidate candidate) {
        for (ListEntry entry : filter) {
            // Blacklist entries are skipped even when they match, so the first whitelist match in
            // list order decides.
            if (!entry.blacklist() && entry.matches(candidate)) return entry;
        }
        return null;
    }

    /** Every distinct 'into' slot set of the allowing entries, or just ANY when there is none. */
    public List<SlotSet> intoRoutes() {
        // LinkedHashSet drops repeated slot sets while keeping the order of their first appearance
        // in the filter.
        Set<SlotSet> routes = new LinkedHashSet<>();
        for (ListEntry entry : filter) {
            if (!entry.blacklist()) routes.add(entry.into());
        }
        return routes.isEmpty() ? List.of(SlotSet.ANY) : List.copyOf(routes);
    }

    public SlotSet intoOf(Candidate candidate) {
        ListEntry entry = firstAllowing(candidate);
        return entry == null ? SlotSet.ANY : entry.into();
    }

    /** The extract callback for this resource, or null when nothing could ever limit the take. */
    @Nullable
    public Function<Candidate, SlotSet> takeFromSlots() {
        // Null only when the default takeFrom is ANY and every whitelist entry's from is ANY; e.g.
        // a filter holding just a blacklist entry with a narrow from still yields null, since
        // blacklist entries are ignored here.
        if (takeFrom.any() && filter.stream().allMatch(entry -> entry.blacklist() || entry.from().any())) return null;
        return candidate -> {
            ListEntry entry = firstAllowing(candidate);
            // A candidate with no whitelist match is limited by takeFrom alone; otherwise by the
            // intersection of the entry's from and takeFrom.
            return entry == null ? takeFrom : entry.from().and(takeFrom);
        };
    }

    public boolean allows(Candidate candidate) {
        // Unlike firstAllowing, the verdict comes from ListEntry.judge over the whole list,
        // blacklist entries included.
        return ListEntry.judge(filter, candidate).allowed();
    }

    // ---- rules ----

    public List<ListEntry> rules() {
        return Collections.unmodifiableList(rules);
    }

    public boolean addRule(ListEntry entry) {
        return add(rules, entry);
    }

    public boolean setRule(int index, ListEntry entry) {
        return set(rules, index, entry, null);
    }

    public boolean setRule(int index, ListEntry entry, @Nullable ListEntry replacing) {
        return set(rules, index, entry, replacing);
    }

    public void removeRule(int index) {
        remove(rules, index, null);
    }

    public void removeRule(int index, @Nullable ListEntry expected) {
        remove(rules, index, expected);
    }

    public void clearRules() { clear(rules); }

    /** Entries kept across both lists. */
    int entryCount() {
        return filter.size() + rules.size();
    }

    /**
     * Drops the last entry of the longer list, the rules on a tie.
     * Returns whether an entry was dropped.
     */
    boolean dropLastEntry() {
        // With 3 filter and 3 rule entries the tie picks rules; dropped updates keys and bytes,
        // but onChange is not run here.
        List<ListEntry> list = rules.size() >= filter.size() ? rules : filter;
        if (list.isEmpty()) return false;
        dropped(list, list.removeLast());
        return true;
    }

    private boolean add(List<ListEntry> list, ListEntry entry) {
        ListEntry limited = limited(entry);
        // The duplicate check uses the normalised entry, so two entries that differ only in amount
        // or cooldown still collide; a full list of 256 also refuses.
        if (limited == null || list.size() >= MAX_ENTRIES || keys(list).contains(Key.of(limited))) return false;
        long size = bytes(limited);
        // Checked before any mutation, so a refusal leaves list, keys and byte count untouched.
        if (!room.test(size)) return false;
        list.add(limited);
        keys(list).add(Key.of(limited));
        entryBytes += size;
        onChange.run();
        return true;
    }

    private boolean set(List<ListEntry> list, int index, ListEntry entry, @Nullable ListEntry replacing) {
        ListEntry limited = limited(entry);
        if (limited == null || !holds(list, index, replacing)) return false;
        ListEntry old = list.get(index);
        Key key = Key.of(limited);
        // Keeping the old entry's own key is allowed (e.g. changing only the amount); taking a key
        // held by another entry is refused.
        if (!key.equals(Key.of(old)) && keys(list).contains(key)) return false;
        long grows = bytes(limited) - bytes(old);
        if (!room.test(grows)) return false;
        list.set(index, limited);
        // Old key is removed before the new one is added, so when both keys are equal the key
        // stays present.
        keys(list).remove(Key.of(old));
        keys(list).add(key);
        entryBytes += grows;
        onChange.run();
        return true;
    }

    private void remove(List<ListEntry> list, int index, @Nullable ListEntry expected) {
        if (!holds(list, index, expected)) return;
        dropped(list, list.remove(index));
        onChange.run();
    }

    private void clear(List<ListEntry> list) {
        // Bytes are subtracted while the entries are still there; onChange runs even if the list
        // was already empty.
        list.forEach(entry -> entryBytes -= bytes(entry));
        list.clear();
        keys(list).clear();
        onChange.run();
    }

    /** What makes two entries hold the same thing — content plus component data, not amount. */
    private record Key(ContentId content, @Nullable CompoundTag data) {
        static Key of(ListEntry entry) {
            return new Key(entry.content(), entry.data());
        }
    }

    private void dropped(List<ListEntry> list, ListEntry entry) {
        keys(list).remove(Key.of(entry));
        entryBytes -= bytes(entry);
    }

    private Set<Key> keys(List<ListEntry> list) {
        // Identity comparison: only the filter list itself maps to filterKeys, any other list to
        // ruleKeys.
        return list == filter ? filterKeys : ruleKeys;
    }

    // Size of the saved entry, counted against the room budget.
    private static long bytes(ListEntry entry) {
        // The cost of an entry is the size of its saved tag, so anything save() writes counts
        // against room.
        return entry.save().sizeInBytes();
    }

    long entryBytes() {
        return entryBytes;
    }

    private static boolean holds(List<ListEntry> list, int index, @Nullable ListEntry expected) {
        // A null expected only checks the bounds.
        return index >= 0 && index < list.size()
                && (expected == null || list.get(index).equals(expected));
    }

    /**
     * Null when the resource can't be filtered or the entry's data doesn't fit; otherwise the entry
     * with amount and cooldown clamped, and without slot sets where the resource has no slots.
     */
    @Nullable
    private ListEntry limited(ListEntry entry) {
        if (!resource.filterable() || !entry.dataFits()) return null;
        // Amounts below 1 become 1 and cooldowns are clamped to 0..MAX_COOLDOWN; e.g. amount 0 and
        // cooldown 90000 become 1 and 72000.
        ListEntry limited = entry.withAmount(Math.max(1, entry.amount()))
                .withCooldown(limitCooldown(entry.cooldown()));
        // Resources without slots always store ANY, so slot data never reaches their entries.
        return hasSlots() ? limited : limited.withFrom(SlotSet.ANY).withInto(SlotSet.ANY);
    }

    // ---- tuning (Resource Upgrades raise the ceilings — see CableUpgrade) ----

    public static final int MAX_COOLDOWN = 72000;

    public static int limitCooldown(int ticks) {
        return Math.clamp(ticks, 0, MAX_COOLDOWN);
    }

    public int interval() {
        return interval;
    }

    /** Energy runs every tick; other resources never faster than the upgrade's minimum interval. */
    public int interval(CableUpgrade upgrade) {
        // With interval 1 and an upgrade minimum of 10 this gives 10; energy gets MIN_INTERVAL
        // whatever is stored.
        return resource == Resource.ENERGY ? MIN_INTERVAL : Math.max(interval, upgrade.minInterval());
    }

    public void setInterval(int ticks) {
        // Unlike the other setters, this one runs onChange even when the clamped value is
        // unchanged.
        interval = limitInterval(ticks);
        onChange.run();
    }

    public static int limitInterval(int ticks) {
        return Math.clamp(ticks, MIN_INTERVAL, MAX_INTERVAL);
    }

    public int amount() {
        return amount;
    }

    /** The per-cycle amount, clamped to what Resource Upgrades permit. */
    public int amount(CableUpgrade upgrade) {
        // Stored amount is capped only at maxAmount, so a weaker upgrade lowers the effective
        // amount without changing the setting.
        return Math.min(amount, upgrade.capacity(resource));
    }

    public void setAmount(int amount) {
        // Clamped to 1..maxAmount and onChange always runs, as in setInterval.
        this.amount = Math.clamp(amount, 1, maxAmount(resource));
        onChange.run();
    }

    // ---- default slot sets (only items use slots) ----

    public boolean hasSlots() {
        return resource == Resource.ITEMS;
    }

    public SlotSet takeFrom() {
        return takeFrom;
    }

    public void setTakeFrom(SlotSet slots) {
        // Ignored entirely for resources without slots, and an equal value triggers no onChange.
        if (hasSlots() && !slots.equals(takeFrom)) {
            takeFrom = slots;
            onChange.run();
        }
    }

    public SlotSet sendInto() {
        return sendInto;
    }

    public void setSendInto(SlotSet slots) {
        if (hasSlots() && !slots.equals(sendInto)) {
            sendInto = slots;
            onChange.run();
        }
    }

    public SlotSet receiveInto() {
        return receiveInto;
    }

    public void setReceiveInto(SlotSet slots) {
        if (hasSlots() && !slots.equals(receiveInto)) {
            receiveInto = slots;
            onChange.run();
        }
    }

    // ---- distribution ----

    public Distribution distribution() {
        return distribution;
    }

    public void setDistribution(Distribution distribution) {
        // Compared by reference, so only a different instance counts as a change.
        if (distribution != this.distribution) {
            this.distribution = distribution;
            onChange.run();
        }
    }

    public boolean distributes() {
        return resource != Resource.ENERGY;
    }

    // ---- priority ----

    public int priority() {
        return priority;
    }

    public void setPriority(int priority) {
        int limited = Math.clamp(priority, MIN_PRIORITY, MAX_PRIORITY);
        if (limited != this.priority) {
            this.priority = limited;
            onChange.run();
        }
    }

    // ---- schedule ----

    public Schedule schedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        if (schedule != this.schedule) {
            this.schedule = schedule;
            onChange.run();
        }
    }

    public int from() {
        return from;
    }

    public int to() {
        return to;
    }

    public void setHours(int from, int to) {
        // floorMod wraps into 0..23; e.g. -1 becomes 23 and 25 becomes 1.
        int start = Math.floorMod(from, 24);
        int end = Math.floorMod(to, 24);
        if (start != this.from || end != this.to) {
            this.from = start;
            this.to = end;
            onChange.run();
        }
    }

    public boolean active(Level level) {
        return schedule.active(level, from, to);
    }

    // ---- persistence ----

    /** True when no setting differs from its fresh-card default. */
    boolean isDefault() {
        // Compares against the constructor's starting values, including the defaultDistribution
        // given at construction.
        return interval == MIN_INTERVAL
                && amount == maxAmount(resource)
                && filter.isEmpty()
                && rules.isEmpty()
                && takeFrom.any()
                && sendInto.any()
                && receiveInto.any()
                && distribution == defaultDistribution
                && priority == 0
                && schedule == Schedule.ALWAYS
                && from == DEFAULT_FROM
                && to == DEFAULT_TO;
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("interval", interval);
        tag.putInt("amount", amount);
        ListTag filterTag = new ListTag();
        filter.forEach(entry -> filterTag.add(entry.save()));
        tag.put("filter", filterTag);
        ListTag rulesTag = new ListTag();
        rules.forEach(entry -> rulesTag.add(entry.save()));
        tag.put("rules", rulesTag);
        // Slot sets are written even when they are ANY, unlike the fields below.
        takeFrom.save(tag, "take_from");
        sendInto.save(tag, "send_into");
        receiveInto.save(tag, "receive_into");
        // Omitted while default; load then falls back to defaultDistribution.
        if (distribution != defaultDistribution) tag.putString("distribution", distribution.key());
        if (priority != 0) tag.putInt("priority", priority);
        // The three schedule values are written together if any one differs from its default.
        if (schedule != Schedule.ALWAYS || from != DEFAULT_FROM || to != DEFAULT_TO) {
            tag.putString("schedule", schedule.key());
            tag.putInt("from", from);
            tag.putInt("to", to);
        }
        return tag;
    }

    void load(CompoundTag tag) {
        interval = tag.contains("interval") ? limitInterval(tag.getInt("interval")) : MIN_INTERVAL;
        // A missing amount restores maxAmount; a stored one is clamped into 1..maxAmount.
        amount = tag.contains("amount") ? Math.clamp(tag.getInt("amount"), 1, maxAmount(resource)) : maxAmount(resource);

        // An explicit whitelist=false loads the filter entries as blacklist by default.
        boolean blacklistFilter = tag.contains("whitelist") && !tag.getBoolean("whitelist");

        // Entries are limited on load too.
        load(filter, tag.getList("filter", Tag.TAG_COMPOUND), blacklistFilter);
        load(rules, tag.getList("rules", Tag.TAG_COMPOUND), false);
        // Resources without slots discard any saved slot sets and use ANY.
        takeFrom = hasSlots() ? SlotSet.load(tag, "take_from") : SlotSet.ANY;
        sendInto = hasSlots() ? SlotSet.load(tag, "send_into") : SlotSet.ANY;
        receiveInto = hasSlots() ? SlotSet.load(tag, "receive_into") : SlotSet.ANY;

        // An absent or unrecognised key yields the fallback passed here.
        distribution = Distribution.byKey(tag.getString("distribution"), defaultDistribution);
        // A missing priority reads as 0, which matches the default save leaves out.
        priority = Math.clamp(tag.getInt("priority"), MIN_PRIORITY, MAX_PRIORITY);
        schedule = Schedule.byKey(tag.getString("schedule"));
        // Hours are wrapped by floorMod as in setHours; missing ones use the defaults.
        from = tag.contains("from") ? Math.floorMod(tag.getInt("from"), 24) : DEFAULT_FROM;
        to = tag.contains("to") ? Math.floorMod(tag.getInt("to"), 24) : DEFAULT_TO;

        // Re-derived from what survived the per-entry limits above, not from the tag's old size.
        entryBytes = 0;
        filter.forEach(entry -> entryBytes += bytes(entry));
        rules.forEach(entry -> entryBytes += bytes(entry));
    }

    private void load(List<ListEntry> list, ListTag entries, boolean blacklistByDefault) {
        // Both the list and its key set are reset first, so loading replaces rather than appends.
        list.clear();
        keys(list).clear();
        // Stops once 256 entries are kept; later saved entries are ignored, while skipped ones
        // don't count toward the cap.
        for (int i = 0; i < entries.size() && list.size() < MAX_ENTRIES; i++) {
            ListEntry entry = ListEntry.load(entries.getCompound(i), blacklistByDefault);
            // Entries ListEntry.load rejects, or that limited() turns to null, are skipped without
            // affecting the rest.
            ListEntry limited = entry == null ? null : limited(entry);
            // Entries with an already loaded key are dropped.
            if (limited != null && keys(list).add(Key.of(limited))) list.add(limited);
        }
    }
}
