/*
 * Builds the per-pad summary shown by the tool and writes it to the client through stream codecs.
 * The two `of` methods walk every Resource in declaration order. For each one the pad sends, they
 * add a sending line, and for each one it receives, a receiving line. Each line gets its status
 * from the loaded Pad, if there is one, and its place names from ChannelData. Every name lookup
 * checks the viewer's VIEW permission on the owning channel and shows a hidden placeholder when it
 * is missing. `names` resolves every id the settings mention into one map. `list` and `senders`
 * shorten long lists to a few names plus a count.
 */
package com.fenralia.wireless;

import com.fenralia.cable.ListEntry;
import com.fenralia.cable.PlayerInventory;
import com.fenralia.cable.Resource;
import com.fenralia.util.Enums;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * `id` is the summarised entry's id. `lines` follow resource order, and a resource's sending line
 * comes before its receiving line.
 */
public record PadSummary(UUID id, List<Line> lines) {

    /** One sending or receiving line of a pad's summary for a resource. */
    public record Line(
        Resource resource,
        /** Sending goes out, receiving goes in. */
        boolean sending,
        PadStatus status,
        /** Where it sends to when sending, where it receives from when
         *  receiving. */
        Component where,
        int entries,
        /** The amount limit when sending; zero when receiving. */
        long amount,
        int interval,
        /** What is actually moving right now. */
        long flow
    ) {
        /**
         * The encoder and decoder must handle the fields in the same order, since nothing on the
         * wire marks them. The amount and flow use var longs; entries and interval use var ints.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Line> STREAM_CODEC = StreamCodec.of(
            (buf, line) -> {
                RESOURCE_CODEC.encode(buf, line.resource());
                buf.writeBoolean(line.sending());
                STATUS_CODEC.encode(buf, line.status());
                ComponentSerialization.STREAM_CODEC.encode(buf, line.where());
                buf.writeVarInt(line.entries());
                buf.writeVarLong(line.amount());
                buf.writeVarInt(line.interval());
                buf.writeVarLong(line.flow());
            },
            buf -> new Line(
                RESOURCE_CODEC.decode(buf),
                buf.readBoolean(),
                STATUS_CODEC.decode(buf),
                ComponentSerialization.STREAM_CODEC.decode(buf),
                buf.readVarInt(),
                buf.readVarLong(),
                buf.readVarInt(),
                buf.readVarLong()
            )
        );
    }

    /**
     * This is the most names `list` and `senders` write before switching to a "more" suffix with
     * the remaining count. For example, five places give three names and then "more" with 2.
     */
    private static final int NAMED = 3;

    /**
     * Built by the shared Enums helper from all Resource values, then cast so it fits Line's
     * RegistryFriendlyByteBuf codec.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Resource> RESOURCE_CODEC
        = Enums.<Resource> codec(Resource.values()).cast();

    private static final StreamCodec<RegistryFriendlyByteBuf, PadStatus> STATUS_CODEC
        = Enums.<PadStatus> codec(PadStatus.values()).cast();

    /**
     * The list cap is twice the number of resources, because each resource adds at most one
     * sending line and one receiving line.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PadSummary> STREAM_CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC,
        PadSummary::id,
        Line.STREAM_CODEC.apply(ByteBufCodecs.list(Resource.values().length * 2)),
        PadSummary::lines,
        PadSummary::new
    );

    public static PadSummary of(
        PadEntry entry, PadSettings settings, ChannelData channels,
        UUID viewer, @Nullable ServerLevel level, @Nullable Pad live
    ) {
        // Passes hidden as false, so the status comes from the live pad or is UNLOADED.
        return of(entry, settings, channels, viewer, level, live, false);
    }

    /** Builds a summary line for each resource the pad sends or receives. */
    public static PadSummary of(
        PadEntry entry, PadSettings settings, ChannelData channels,
        UUID viewer, @Nullable ServerLevel level, @Nullable Pad live, boolean hidden
    ) {
        List<Line> lines = new ArrayList<>();
        // Game time for the flow readings. It is zero when there is no level.
        long now = level == null ? 0 : level.getGameTime();
        for (Resource resource : Resource.values()) {
            if (settings.sends(resource)) {
                List<PadTarget> places = new ArrayList<>();
                // The pad's own network is listed first, but only when sending to it is enabled,
                // the entry has a network and the pad is not personal.
                if (settings.sendsToOwn(resource) && entry.network() != null && !entry.personal()) {
                    places.add(PadTarget.network(entry.network()));
                }
                places.addAll(settings.targets(resource));
                // Hidden takes priority over everything else. Next, a pad that is not loaded reads
                // UNLOADED. Only a loaded pad has its status worked out by WirelessNetwork.
                PadStatus status = hidden ? PadStatus.HIDDEN
                    : live == null ? PadStatus.UNLOADED
                    : WirelessNetwork.sendStatus(level, entry.at(), live, resource, channels);
                // The amount limit and interval come from the resource's settings, bounded by
                // Pad.LIMITS. An unloaded pad reports zero flow.
                lines.add(new Line(resource, true, status,
                    list(places, "nowhere", channels, viewer),
                    settings.of(resource).filter().size(),
                    settings.of(resource).amount(Pad.LIMITS), settings.of(resource).interval(Pad.LIMITS),
                    live == null ? 0 : live.flow(resource, true, now)));
            }
            if (settings.receives(resource)) {
                PadStatus status = hidden ? PadStatus.HIDDEN
                    : live == null ? PadStatus.UNLOADED
                    : WirelessNetwork.receiveStatus(level, entry.at(), live, resource, channels);
                // Personal pads list their senders; other pads their configured sources.
                Component from = entry.personal() ? senders(entry.id(), resource, channels, viewer)
                    : list(settings.sources(resource), "anyone", channels, viewer);
                // Receiving lines count rules instead of filter entries and carry zero for amount
                // and interval.
                lines.add(new Line(resource, false, status, from,
                    settings.of(resource).rules().size(), 0, 0,
                    live == null ? 0 : live.flow(resource, false, now)));
            }
        }
        return new PadSummary(entry.id(), lines);
    }

    private static Component list(
        Collection<PadTarget> places, String none, ChannelData channels, UUID viewer
    ) {
        // With no places, the text is the translation for `none`, so "nowhere" for sending and
        // "anyone" for receiving.
        if (places.isEmpty()) return Component.translatable(
            "gui.fenralia.tool.summary." + none
        );
        MutableComponent text = Component.empty();
        int named = 0;
        for (PadTarget place : places) {
            // The check runs before each name is added. Exactly three places therefore show all
            // three names with no suffix, while four show three names and "more" with 1.
            if (named == NAMED) return text.append(Component.translatable(
                "gui.fenralia.tool.summary.more", places.size() - NAMED
            ));
            if (named > 0) text.append(", ");
            text.append(name(place, channels, viewer));
            named++;
        }
        return text;
    }

    /** The names of the pad's network and of every target, source and filter
     *  destination in its settings, in one map keyed by id. */
    public static Map<UUID, Component> names(
        PadEntry entry, PadSettings settings, ChannelData channels, UUID viewer
    ) {
        List<PadTarget> places = new ArrayList<>();
        // Unlike a summary line, the network is included here even for a personal pad, so its name
        // is always available.
        if (entry.network() != null) places.add(PadTarget.network(entry.network()));
        for (Resource resource : Resource.values()) {
            places.addAll(settings.targets(resource));
            places.addAll(settings.skippedTargets(resource));
            places.addAll(settings.sources(resource));
            places.addAll(settings.skippedSources(resource));
            // Filter entries may point at a target of their own
            for (ListEntry filter : settings.of(resource).filter()) {
                if (filter.to() != null) places.add(filter.to());
            }
        }
        Map<UUID, Component> names = new HashMap<>();
        // A repeated id is resolved only once. The first place listed with that id decides whether
        // it is looked up as a pad or as a network.
        for (PadTarget place : places) names.computeIfAbsent(
            place.id(),
            id -> place.kind() == PadTarget.Kind.PAD
                ? padName(id, channels, viewer)
                : networkName(id, channels, viewer)
        );
        return names;
    }

    /**
     * The name of a target; a group shows its group name together with the
     * known name.
     *
     * @param known the resolved name, or null if it is hidden
     */
    public static Component name(PadTarget place, @Nullable Component known) {
        // A null name becomes the hidden placeholder. A group target wraps the name together with
        // its group name, and other kinds return the name unchanged.
        Component name = known == null
            ? Component.translatable("gui.fenralia.tool.summary.hidden") : known;
        return place.kind() == PadTarget.Kind.GROUP
            ? Component.translatable(
            "gui.fenralia.tool.summary.group", place.name(), name
        ) : name;
    }

    private static Component name(PadTarget place, ChannelData channels, UUID viewer) {
        // PAD targets resolve through padName. NETWORK and GROUP targets both hold a network id,
        // so both resolve through networkName.
        return name(
            place,
            place.kind() == PadTarget.Kind.PAD
                ? padName(place.id(), channels, viewer)
                : networkName(place.id(), channels, viewer)
        );
    }

    /** A channel the viewer can see, or a hiding placeholder. */
    private static Component networkName(UUID id, ChannelData channels, UUID viewer) {
        Channel network = channels.get(id);
        // A missing channel reads as gone. An existing one the viewer cannot view reads as hidden,
        // so its name is not revealed.
        if (network == null) return Component.translatable(
            "gui.fenralia.tool.summary.network_gone"
        );
        return !network.can(viewer, ChannelPermission.VIEW) ? Component.translatable(
            "gui.fenralia.tool.summary.hidden"
        ) : Component.literal(network.name());
    }

    /** The pads sending a resource to a pad, each named with its network. */
    private static Component senders(
        UUID id, Resource resource, ChannelData channels, UUID viewer
    ) {
        // The order of this list decides which senders are named before the "more" suffix.
        List<PadEntry> senders = channels.sendersTo(id, resource);
        if (senders.isEmpty()) return Component.translatable(
            "gui.fenralia.tool.summary.no_senders"
        );
        MutableComponent text = Component.empty();
        for (int i = 0; i < senders.size(); i++) {
            if (i == NAMED) return text.append(Component.translatable(
                "gui.fenralia.tool.summary.more", senders.size() - NAMED
            ));
            if (i > 0) text.append(", ");
            PadEntry sender = senders.get(i);
            Channel network = channels.get(sender.network());
            // Each sender is named "network / pad". An unnamed pad shows its short id, and a
            // sender whose network is missing or not viewable is shown as hidden.
            text.append(network == null || !network.can(viewer, ChannelPermission.VIEW)
                ? Component.translatable("gui.fenralia.tool.summary.hidden_pad")
                : Component.literal(network.name() + " / " + (
                sender.name().isEmpty() ? Pad.shortId(sender.id()) : sender.name()
            )));
        }
        return text;
    }

    /** A pad's name, an inventory slot's name with its owner in front, or a
     *  placeholder when it is hidden or gone. */
    private static Component padName(UUID id, ChannelData channels, UUID viewer) {
        PadEntry pad = channels.pad(id);
        if (pad == null) {
            // An id that is not a pad may be an inventory slot. That slot is named after its
            // player's channel, followed by the slot's name.
            ChannelData.InventorySlot slot = channels.inventorySlot(id);
            if (slot != null) {
                Channel inventory = channels.get(slot.player());
                return inventory == null || !inventory.can(viewer, ChannelPermission.VIEW)
                    ? Component.translatable("gui.fenralia.tool.summary.hidden_pad")
                    : Component.literal(inventory.name() + " / ")
                        .append(PlayerInventory.name(slot.slot(), slot.settings().place()));
            }
            // An id that is neither a pad nor a slot shows as gone, together with its short id.
            return Component.translatable(
                "gui.fenralia.tool.summary.pad_gone", Pad.shortId(id)
            );
        }
        Channel network = channels.get(pad.network());
        // A pad whose network is missing or not viewable is hidden as a whole, name included.
        if (network == null || !network.can(viewer, ChannelPermission.VIEW)) {
            return Component.translatable("gui.fenralia.tool.summary.hidden_pad");
        }
        // With a name, the short id follows it, so pads sharing a name stay apart.
        return Component.literal(pad.name().isEmpty() ? Pad.shortId(id) : pad.name() + " " + Pad.shortId(id));
    }
}
