package com.fenralia.wireless;

import com.fenralia.FenraLia;
import com.fenralia.cable.Resource;
import com.fenralia.util.ChunkSafe;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A record of a pad as it goes on the pads list: where it sits, what hosts it, which channel
 * it is linked to and what it sends and receives. Saved to and loaded from NBT.
 */
public record PadEntry(UUID id,
                       String name,
                       ResourceKey<Level> dimension,
                       BlockPos pos,
                       Direction face,
                       ResourceLocation host,
                       int slots,
                       @Nullable UUID network,
                       int sends, int receives,
                       @Nullable PadConfig config,
                       /** Bit per {@link Resource}: can the host handle this resource at all? {@code -1}
                        * means unknown (not yet inspected) and counts as supporting everything. */
                       int supported) {

    /** The shared dimension key of personal pads. */
    public static final ResourceKey<Level> PERSONAL =
            ResourceKey.create(Registries.DIMENSION, FenraLia.id("personal"));

    /** A snapshot of a pad you carry, read straight from it. */
    public static PadEntry personal(Pad pad) {
        // Personal pads have no placed position, so they share the PERSONAL dimension,
        // BlockPos.ZERO and UP; slots is 0 and every resource counts as supported, e.g. with 3
        // resources the mask is (1 << 3) - 1 = 0b111.
        return new PadEntry(pad.id(), pad.name(), PERSONAL, BlockPos.ZERO, Direction.UP,
                BuiltInRegistries.BLOCK.getKey(pad.host()), 0, pad.link() == null ? null : pad.link().channel(),
                mask(pad.settings(), true), mask(pad.settings(), false),
                new PadConfig(pad.name(), Optional.ofNullable(pad.link()), new CompoundTag()),
                (1 << Resource.values().length) - 1);
    }

    /** True for pads you carry rather than place. */
    public boolean personal() { return dimension.equals(PERSONAL); }

    /**
     * Builds the entry for a placed pad. The supported mask and slot count are taken from
     * {@code old} and only re-read when {@code look} is set, there is no usable previous
     * value or the host changed, and then only while the pad's chunk is ticking.
     */
    static PadEntry of(ServerLevel level, PadPos at, Pad pad, @Nullable PadEntry old, boolean look) {
        // With no previous entry the mask starts at -1 (unknown, supports everything) and the slot
        // count at 0 until the host can be inspected.
        int supported = old == null ? -1 : old.supported();
        int slots = old == null ? 0 : old.slots();
        ResourceLocation host = BuiltInRegistries.BLOCK.getKey(pad.host());
        // A previous mask only counts as known when it was actually read (not -1) and belongs to
        // the same host block; a swapped host forces a re-read.
        var known = old != null && old.supported() >= 0 && old.host().equals(host);
        // Capability lookups run only in a ticking chunk; otherwise the previous values, or -1 and
        // 0 for a new entry, are kept.
        if ((look || !known) && ChunkSafe.ticking(level, at.pos())) {
            // Rebuilt from zero so a resource the host no longer handles drops out of the mask.
            supported = 0;
            for (Resource r : Resource.values())
                if (WirelessNetwork.handles(level, at, r)) supported |= 1 << r.ordinal();
            slots = slots(level, at.pos());
        }
        return new PadEntry(pad.id(), pad.name(), level.dimension(), at.pos(), at.face(), host,
                slots, pad.link() == null ? null : pad.link().channel(),
                mask(pad.settings(), true), mask(pad.settings(), false), pad.snapshot(), supported);
    }

    /** The same record with its config swapped, for editing a listing. */
    PadEntry with(PadConfig changed) {
        // The listing is rebuilt from the edited config's own name, link and settings, while
        // place, host, slot count and supported mask stay as they were.
        var settings = PadSettings.of(changed.settings());
        return new PadEntry(id, Pad.cleanName(changed.name()), dimension, pos, face, host, slots,
                changed.link().map(PadLink::channel).orElse(null),
                mask(settings, true), mask(settings, false), changed, supported);
    }

    /**
     * Bit r.ordinal() is set for each resource switched on in the given direction; e.g. sending
     * only the resources with ordinals 0 and 2 gives 0b101.
     */
    private static int mask(PadSettings settings, boolean sending) {
        int m = 0;
        for (Resource r : Resource.values())
            if (sending ? settings.sends(r) : settings.receives(r)) m |= 1 << r.ordinal();
        return m;
    }

    /** A host's slot count, for the GUI to loop over; zero for a host with no item storage. */
    public static int slots(Level level, BlockPos pos) {
        // A null capability means the block exposes no item storage, so it counts as zero slots.
        IItemHandler machine = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        return machine == null ? 0 : machine.getSlots();
    }

    /** True when every listed field matches the other entry; the config is not compared. */
    boolean listedAs(@Nullable PadEntry last) {
        // The config is left out of the comparison, so a change that only touches the saved config
        // doesn't count as a change to the listed fields.
        return last != null && id.equals(last.id) && name.equals(last.name)
                && dimension.equals(last.dimension) && pos.equals(last.pos)
                && face == last.face && host.equals(last.host)
                && slots == last.slots && Objects.equals(network, last.network)
                && sends == last.sends && receives == last.receives && supported == last.supported;
    }

    /** True when this pad sends the given resource. */
    public boolean sends(Resource r) { return (sends & (1 << r.ordinal())) != 0; }

    /** True when this pad receives the given resource. */
    public boolean receives(Resource r) { return (receives & (1 << r.ordinal())) != 0; }

    /** True when the host can handle this resource at all; false only if the host is known and can't. */
    public boolean supports(Resource r) { return supported < 0 || (supported & (1 << r.ordinal())) != 0; }

    public PadPos at() { return new PadPos(pos, face); }

    CompoundTag save() {
        var tag = new CompoundTag();
        tag.putUUID("id", id);
        // An empty name is not written; load reads a missing string key back as an empty string,
        // so the name round-trips.
        if (!name.isEmpty()) tag.putString("name", name);
        tag.putString("dimension", dimension.location().toString());
        tag.putLong("pos", pos.asLong());
        tag.putString("face", face.getSerializedName());
        tag.putString("host", host.toString());
        tag.putInt("slots", slots);
        if (network != null) tag.putUUID("network", network);
        tag.putInt("sends", sends);
        tag.putInt("receives", receives);
        if (config != null) {
            var c = new CompoundTag();
            c.putString("name", config.name());
            config.link().ifPresent(l -> c.put("link", l.save()));
            // The settings tag is stored as the same object, not a copy.
            c.put("settings", config.settings());
            tag.put("config", c);
        }
        // -1 is written as is, so an uninspected host loads back as unknown.
        tag.putInt("supported", supported);
        return tag;
    }

    static @Nullable PadEntry load(CompoundTag tag) {
        // tryParse returns null for a malformed string, and the null check below then drops the
        // whole entry.
        var dim = ResourceLocation.tryParse(tag.getString("dimension"));
        var host = ResourceLocation.tryParse(tag.getString("host"));
        var face = Direction.byName(tag.getString("face"));
        // Entries missing an id, a valid dimension, a host or a face can't be rebuilt and load as
        // null.
        if (!tag.hasUUID("id") || dim == null || host == null || face == null) return null;

        // Falls back to the "receive" key when no "network" is saved.
        UUID network = tag.hasUUID("network") ? tag.getUUID("network")
                : tag.hasUUID("receive") ? tag.getUUID("receive") : null;

        PadConfig config = null;
        if (tag.contains("config")) {
            var c = tag.getCompound("config");
            // PadLink.load returns null for a missing or incomplete link compound, which becomes
            // an empty Optional here.
            config = new PadConfig(c.getString("name"),
                    Optional.ofNullable(PadLink.load(c.getCompound("link"))),
                    c.getCompound("settings"));
        }
        // Entries saved without this field are treated as unknown and not filtered.
        int supported = tag.contains("supported") ? tag.getInt("supported") : -1;

        // A negative saved slot count is clamped to 0, since the GUI loops over this many slots.
        return new PadEntry(tag.getUUID("id"), tag.getString("name"),
            ResourceKey.create(Registries.DIMENSION, dim), BlockPos.of(tag.getLong("pos")), face, host,
                Math.max(0, tag.getInt("slots")), network,
                tag.getInt("sends"), tag.getInt("receives"), config, supported);
    }

    /** The channel this pad is linked to, or null when it has none. */
    public @Nullable UUID network() { return network; }

    /** The saved settings this entry came from, for reconfiguring a listed pad; null when none were saved. */
    public @Nullable PadConfig config() { return config; }
}
