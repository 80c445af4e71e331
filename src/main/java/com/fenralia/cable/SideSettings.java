package com.fenralia.cable;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * The transfer settings of one cable side: one panel per resource, the side's disabled
 * flag and its rule cooldowns.
 */
public class SideSettings {
    /**
     * The entry bytes a side may hold.
     */
    static final int MAX_BYTES = 256 << 10;

    /**
     * The most entry bytes a loaded side keeps; anything over is dropped, last entry first.
     */
    static final int LOAD_BYTES = 1 << 20;

    /**
     * Every resource gets a panel in the constructor, so of never returns null for a known
     * resource.
     */
    private final Map<Resource, ResourceSettings> resources = new EnumMap<>(Resource.class);
    private final Runnable onChange;

    /**
     * When each rule's cooldown last started.
     */
    private final Map<ListEntry, Long> cooldownStarts = new HashMap<>();

    /**
     * A disabled side acts nowhere.
     */
    private boolean disabled;

    /**
     * Bumped on every change.
     */
    private int version;

    public SideSettings(Runnable onChange) {
        this(onChange, Distribution.NEAREST);
    }

    protected SideSettings(Runnable onChange, Distribution distribution) {
        // Every change, from the side or a panel, bumps the version before notifying the owner.
        this.onChange = () -> {
            version++;
            onChange.run();
        };
        // The entry budget covers the whole side, so the room check spans every panel
        for (Resource resource : Resource.values()) {
            resources.put(
                    resource,
                    new ResourceSettings(resource, this.onChange, this::hasRoomFor, distribution)
            );
        }
    }

    /**
     * Whether this many more bytes fit below the side's cap.
     */
    private boolean hasRoomFor(long more) {
        return budgetUsed() + more <= maxBytes();
    }

    /**
     * What the budget meters: the entries' bytes.
     */
    protected long budgetUsed() {
        return entryBytes();
    }

    /**
     * The bytes of all panels' entries.
     */
    public long entryBytes() {
        long bytes = 0;
        for (ResourceSettings settings : resources.values()) {
            bytes += settings.entryBytes();
        }
        return bytes;
    }

    /**
     * Drops the last entry of the panel with the most entries; false when nothing was
     * dropped.
     */
    protected boolean dropLastEntry() {
        ResourceSettings largest = null;
        for (ResourceSettings settings : resources.values()) {
            if (largest == null || settings.entryCount() > largest.entryCount()) {
                largest = settings;
            }
        }
        return largest != null && largest.dropLastEntry();
    }

    /**
     * This side's panel for a resource.
     */
    public ResourceSettings of(Resource resource) {
        return resources.get(resource);
    }

    /**
     * Whether the side acts nowhere.
     */
    public boolean disabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        onChange.run();
    }

    /**
     * How many changes the settings have had.
     */
    public int version() {
        return version;
    }

    /**
     * Records a change the panels didn't report themselves.
     */
    protected void changed() {
        onChange.run();
    }

    /**
     * The cooldown book for a walk at {@code now}.
     */
    public ResourceTransfer.Cooldowns cooldowns(long now) {
        return new ResourceTransfer.Cooldowns() {
            @Override
            public boolean waiting(ListEntry entry) {
                Long started = cooldownStarts.get(entry);
                // A cooldown of zero or less is never waiting.
                return started != null && now - started < entry.cooldown();
            }

            @Override
            public void start(ListEntry entry) {
                // Forget cooldowns that have run out, so the book doesn't keep growing
                cooldownStarts.entrySet().removeIf(start -> now - start.getValue() >= start.getKey().cooldown());
                // Restarting an entry that is still cooling replaces its start time.
                cooldownStarts.put(entry, now);
            }
        };
    }

    /**
     * Default means not disabled and every panel default; cooldowns don't count.
     */
    public boolean isDefault() {
        return !disabled && resources.values().stream().allMatch(ResourceSettings::isDefault);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("disabled", disabled);
        resources.forEach((resource, settings) -> {
            // Default panels are not written, and load reads them back from an empty compound.
            if (!settings.isDefault()) {
                tag.put(resource.key(), settings.save());
            }
        });
        return tag;
    }

    public void load(CompoundTag tag) {
        // Absent keys read as false and empty compounds, so a missing tag restores defaults.
        disabled = tag.getBoolean("disabled");
        resources.forEach((resource, settings) -> settings.load(tag.getCompound(resource.key())));
        // A store over the load cap is trimmed, last entry of the largest panel first
        while (entryBytes() > LOAD_BYTES && dropLastEntry()) {
            version++;
        }
    }

    protected int maxBytes() {
        return MAX_BYTES;
    }
}
