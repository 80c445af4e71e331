package com.fenralia.wireless;

import com.mojang.authlib.GameProfile;
import com.fenralia.FenraLia;
import com.fenralia.cable.ListEntry;
import com.fenralia.cable.Resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * What the pad GUI shows: the pad's own link and statuses plus the channels the viewer can
 * see and their pads. Plain data, sent from server to client.
 */
public record PadInfo(UUID id, String name,
                      LinkView link,
                      List<PadStatus> sending, List<PadStatus> receiving,
                      /** The channels page: the linked and named channels first, then the rest the viewer
                       * can see. At most {@link #MAX_NETWORKS} channels and {@link #MAX_PADS} pads are sent. */
                      List<NetworkView> networks) {

    /** The pad's link as the viewer sees it: the channel, hidden when the viewer can't view it, and who linked it. */
    public record LinkView(boolean linked, Optional<ChannelRef> channel, String linkedBy) {
        /**
         * Shown when the pad is unlinked: no channel and an empty binder name.
         */
        public static final LinkView NONE = new LinkView(false, Optional.empty(), "");
    }

    /** Most channels sent in one page; bounds the packet. */
    public static final int MAX_NETWORKS = 256;
    /** Pads sent across all channels together. Each channel gets an equal share first, and
     * what is left goes to the channels in order. */
    public static final int MAX_PADS = 1000;

    /** A channel as the page shows it. {@code canSendTo} is whether the pad's binder may send on it. */
    public record NetworkView(ChannelRef ref, boolean canJoin, boolean canSendTo, List<PadView> pads,
                              ChannelSection section) {}

    /**
     * Hand-written write/read pair; field order in write must match read exactly.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PadInfo> STREAM_CODEC = StreamCodec.of(PadInfo::write, PadInfo::read);
    public static final PadInfo EMPTY = new PadInfo(new UUID(0, 0), "",
            LinkView.NONE, List.of(), List.of(), List.of());

    /** The dimension sent in place of a pad's real one when its place is hidden from the viewer. */
    public static final ResourceLocation HIDDEN = FenraLia.id("hidden");

    /**
     * A pad as the page lists it: its name, host, place (unless hidden) and what it sends
     * and receives. For a personal pad, {@code slots} holds its inventory slot.
     */
    public record PadView(UUID id, String name, ResourceLocation host, int slots,
                          ResourceLocation dimension, BlockPos pos,
                          /** Bit per {@link Resource#ordinal} — what this pad sends and what it receives. */
                          int sends, int receives) {

        public static final StreamCodec<RegistryFriendlyByteBuf, PadView> STREAM_CODEC = StreamCodec.of(PadView::write, PadView::read);

        private static void write(RegistryFriendlyByteBuf buf, PadView v) {
            buf.writeUUID(v.id());
            // Names are limited to 128 characters here and in read; a longer name fails to encode.
            buf.writeUtf(v.name(), 128);
            buf.writeResourceLocation(v.host());
            buf.writeVarInt(v.slots());
            buf.writeResourceLocation(v.dimension());
            buf.writeBlockPos(v.pos());
            buf.writeVarInt(v.sends());
            buf.writeVarInt(v.receives());
        }

        private static PadView read(RegistryFriendlyByteBuf buf) {
            return new PadView(buf.readUUID(), buf.readUtf(128),
                    buf.readResourceLocation(), buf.readVarInt(),
                    buf.readResourceLocation(), buf.readBlockPos(), buf.readVarInt(), buf.readVarInt());
        }

        /** Whether this pad sends the given resource. */
        public boolean sends(Resource r) { return (sends & (1 << r.ordinal())) != 0; }

        /** Whether this pad receives the given resource. */
        public boolean receives(Resource r) { return (receives & (1 << r.ordinal())) != 0; }

        /** @param placeShown whether the viewer may see this pad's place. Personal pads are always
         * shown; otherwise a hidden place is sent as {@link PadInfo#HIDDEN} and {@link BlockPos#ZERO}. */
        public static PadView of(PadEntry entry, boolean placeShown) {
            // A personal pad has no real place to hide, so its pseudo-dimension is always sent,
            // which lets the client recognise it as personal.
            boolean shown = placeShown || entry.personal();
            return new PadView(entry.id(), entry.name(), entry.host(), entry.slots(),
                    shown ? entry.dimension().location() : HIDDEN,
                    shown ? entry.pos() : BlockPos.ZERO,
                    entry.sends(), entry.receives());
        }

        /** Whether this pad sits at a reachable place; personal pads don't (they have no place). */
        public boolean placeShown() { return !dimension.equals(HIDDEN) && !personal(); }

        public boolean personal() { return dimension.equals(PadEntry.PERSONAL.location()); }

        /** A view of a carried pad, with its inventory slot stored in {@code slots}. */
        public static PadView ofSlot(Pad pad) {
            PadEntry entry = PadEntry.personal(pad);
            // The slots field is reused to carry the pad's inventory slot instead of a host slot
            // count.
            return new PadView(entry.id(), entry.name(), entry.host(), pad.slot(),
                    entry.dimension().location(), BlockPos.ZERO, entry.sends(), entry.receives());
        }

        /** The inventory slot this names if a personal pad, otherwise {@code -1}. */
        public int inventorySlot() { return personal() ? slots : -1; }
    }

    /** The page for a pad whose host is loaded. */
    public static PadInfo of(ServerLevel level, PadPos at, Pad pad, Player viewer) {
        return of(level, at, pad, viewer, true);
    }

    /**
     * Reads everything about a pad on the server: its link, what it sends and receives, and
     * the channels the viewer can see.
     */
    public static PadInfo of(ServerLevel level, PadPos at, Pad pad, Player viewer, boolean loaded) {
        var server = level.getServer();
        var channels = ChannelData.get(server);
        var link = pad.link();
        // A linked channel the viewer may not view is still reported, but only through its hidden
        // reference; a missing channel gives an empty Optional while linked stays true.
        var linkView = link == null ? LinkView.NONE
                : new LinkView(true, Optional.ofNullable(channels.get(link.channel()))
                        .map(n -> n.can(viewer.getUUID(), ChannelPermission.VIEW) ? ChannelRef.of(n) : ChannelRef.hidden(n)),
                        name(server, link.linkedBy()));

        // Sent under the listed id rather than the pad's own id.
        return new PadInfo(pad.listedId(), pad.name(), linkView,
                statuses(level, at, pad, channels, true, loaded),
                statuses(level, at, pad, channels, false, loaded),
                networks(pad, channels, viewer));
    }

    /** This page with its statuses re-read; the link and channels are kept. */
    public PadInfo withStatuses(ServerLevel level, PadPos at, Pad pad, boolean loaded) {
        var channels = ChannelData.get(level.getServer());
        return new PadInfo(id, name, link,
                statuses(level, at, pad, channels, true, loaded),
                statuses(level, at, pad, channels, false, loaded),
                networks);
    }

    private static List<PadStatus> statuses(ServerLevel level, PadPos at, Pad pad,
                                            ChannelData channels, boolean sending, boolean loaded) {
        var statuses = new ArrayList<PadStatus>();
        for (Resource r : Resource.values()) {
            // When the host isn't loaded nothing can be probed, so a resource that is switched on
            // reads as UNLOADED and one that is off as IDLE.
            if (!loaded) {
                boolean on = sending ? pad.settings().sends(r) : pad.settings().receives(r);
                statuses.add(on ? PadStatus.UNLOADED : PadStatus.IDLE);
                continue;
            }
            // The lists hold one status per resource in ordinal order, which sendStatus and
            // receiveStatus rely on.
            statuses.add(sending ? WirelessNetwork.sendStatus(level, at, pad, r, channels)
                                 : WirelessNetwork.receiveStatus(level, at, pad, r, channels));
        }
        return statuses;
    }

    private static List<NetworkView> networks(Pad pad, ChannelData channels, Player viewer) {
        var link = pad.link();
        var visible = channels.visibleTo(viewer.getUUID());
        var named = named(pad, channels);

        // Linked channel first, then named ones, so the cap never cuts them off.
        var first = new ArrayList<Channel>();
        if (link != null) {
            var own = channels.get(link.channel());
            // The linked channel is only put first if the viewer can see it; remove also keeps it
            // from appearing twice.
            if (own != null && visible.remove(own)) first.add(own);
        }
        for (Iterator<Channel> it = visible.iterator(); it.hasNext(); ) {
            var n = it.next();
            if (named.contains(n.id())) { first.add(n); it.remove(); }
        }
        // The chosen channels go back in front of the remaining visible ones, ahead of the
        // MAX_NETWORKS cut below.
        visible.addAll(0, first);
        if (visible.size() > MAX_NETWORKS)
            visible = visible.subList(0, MAX_NETWORKS);

        // Each channel gets an equal share of the pad budget; what is left goes to channels in order.
        Map<UUID, List<PadEntry>> padsByNetwork = channels.padsOf(visible.stream().map(Channel::id).collect(Collectors.toSet()));
        // Equal share per channel, at least 1; e.g. 300 channels give 1000 / 300 = 3 pads each.
        int each = Math.max(1, MAX_PADS / Math.max(1, visible.size()));
        int left = MAX_PADS;
        // left becomes what remains after every channel takes up to its share; e.g. 3 channels
        // (share 333) with 10, 500 and 900 pads leave 1000 - 10 - 333 - 333 = 324.
        for (Channel n : visible) left -= Math.min(each, padsByNetwork.getOrDefault(n.id(), List.of()).size());

        var views = new ArrayList<NetworkView>();
        for (Channel n : visible) {
            var entries = padsByNetwork.getOrDefault(n.id(), List.of());
            int shown = Math.min(each, entries.size());
            // Earlier channels take the surplus first; in that example the second channel takes
            // 167 of the 324 and the third gets the last 157.
            int more = Math.max(0, Math.min(entries.size() - shown, left));
            left -= more;
            // The sum of shown + more across all channels never exceeds MAX_PADS.
            var pads = new ArrayList<PadView>(shown + more);
            for (PadEntry e : entries.subList(0, shown + more))
                pads.add(PadView.of(e, placeShown(n, e, viewer.getUUID(), channels)));
            views.add(new NetworkView(ChannelRef.of(n),
                    !n.personal() && n.can(viewer.getUUID(), ChannelPermission.LINK),
                    link != null && n.can(link.linkedBy(), ChannelPermission.SEND),
                    pads, n.section(viewer.getUUID())));
        }
        return views;
    }

    /** The channels this pad's targets, sources and filter entries point at. */
    private static Set<UUID> named(Pad pad, ChannelData channels) {
        var named = new HashSet<UUID>();
        var settings = pad.settings();
        for (Resource r : Resource.values()) {
            var targets = new ArrayList<PadTarget>(settings.targets(r));
            targets.addAll(settings.sources(r));
            targets.addAll(settings.skippedTargets(r));
            targets.addAll(settings.skippedSources(r));
            for (ListEntry fe : settings.of(r).filter()) if (fe.to() != null) targets.add(fe.to());
            for (PadTarget t : targets) {
                // A pad target names a pad, so its channel is looked up through the pad's listing;
                // a pad with no listing or no channel adds nothing.
                var dest = t.kind() == PadTarget.Kind.PAD ? channels.pad(t.id()) : null;
                UUID id = t.kind() == PadTarget.Kind.PAD ? (dest == null ? null : dest.network()) : t.id();
                if (id != null) named.add(id);
            }
        }
        return named;
    }

    /** Whether the viewer may see where this pad is: always, unless the channel is public and the
     * viewer can't configure it, in which case only the player who linked the pad may. */
    public static boolean placeShown(Channel channel, PadEntry entry, UUID viewer, ChannelData channels) {
        // Outside public channels, or for viewers who can configure the channel, every pad's place
        // is shown.
        if (channel.access() != ChannelAccess.PUBLIC || channel.can(viewer, ChannelPermission.CONFIGURE))
            return true;
        var cfg = channels.configOf(entry.id());
        // Otherwise the place is shown only when the pad's saved link was made by the viewer; a
        // pad without a saved config stays hidden.
        return cfg != null && cfg.link().map(l -> l.linkedBy().equals(viewer)).orElse(false);
    }

    /** Resolves a binder for display; players unknown to the server read as "?". */
    static String name(MinecraftServer server, UUID id) {
        // The profile cache can be null, and then every binder reads as "?".
        if (server.getProfileCache() == null) return "?";
        return server.getProfileCache().get(id).map(GameProfile::getName).orElse("?");
    }

    /** The send status for a resource, {@code IDLE} when the list doesn't cover it. */
    public PadStatus sendStatus(Resource r) {
        // A shorter list, e.g. one read from a packet capped at fewer entries, leaves the
        // remaining resources IDLE.
        return r.ordinal() < sending.size() ? sending.get(r.ordinal()) : PadStatus.IDLE;
    }

    /** The receive status for a resource, {@code IDLE} when the list doesn't cover it. */
    public PadStatus receiveStatus(Resource r) {
        return r.ordinal() < receiving.size() ? receiving.get(r.ordinal()) : PadStatus.IDLE;
    }

    /** The named channel among what was sent, or null when it was not. */
    public @Nullable NetworkView network(UUID id) {
        return networks.stream().filter(n -> n.ref().id().equals(id)).findFirst().orElse(null);
    }

    /** The listed pad's entry, searched through every channel on the page; null when absent. */
    public @Nullable PadView pad(UUID id) {
        for (var n : networks) for (var p : n.pads()) if (p.id().equals(id)) return p;
        return null;
    }

    private static void write(RegistryFriendlyByteBuf buf, PadInfo info) {
        buf.writeUUID(info.id());
        buf.writeUtf(info.name(), 128);
        buf.writeBoolean(info.link().linked());
        ByteBufCodecs.optional(ChannelRef.STREAM_CODEC).encode(buf, info.link().channel());
        // The binder name is limited to 64 characters; read uses the same limit.
        buf.writeUtf(info.link().linkedBy(), 64);
        writeStatuses(buf, info.sending());
        writeStatuses(buf, info.receiving());
        buf.writeVarInt(info.networks().size());
        for (NetworkView n : info.networks()) {
            ChannelRef.STREAM_CODEC.encode(buf, n.ref());
            buf.writeBoolean(n.canJoin());
            buf.writeBoolean(n.canSendTo());
            buf.writeVarInt(n.pads().size());
            for (PadView p : n.pads()) PadView.STREAM_CODEC.encode(buf, p);
            // The section comes after the pads, and read decodes it in that same position.
            buf.writeEnum(n.section());
        }
    }

    private static PadInfo read(RegistryFriendlyByteBuf buf) {
        var id = buf.readUUID();
        var name = buf.readUtf(128);
        var link = new LinkView(buf.readBoolean(),
                ByteBufCodecs.optional(ChannelRef.STREAM_CODEC).decode(buf), buf.readUtf(64));
        var sending = readStatuses(buf);
        var receiving = readStatuses(buf);

        // The counts are capped at the same limits the server uses, so a malformed count can't
        // force a huge allocation.
        int n = Math.min(buf.readVarInt(), MAX_NETWORKS);
        var networks = new ArrayList<NetworkView>(n);
        for (int i = 0; i < n; i++) {
            var ref = ChannelRef.STREAM_CODEC.decode(buf);
            boolean join = buf.readBoolean();
            boolean sendTo = buf.readBoolean();
            // Each channel is capped on its own at MAX_PADS; the total across channels is not
            // rechecked here.
            int c = Math.min(buf.readVarInt(), MAX_PADS);
            var pads = new ArrayList<PadView>(c);
            for (int j = 0; j < c; j++) pads.add(PadView.STREAM_CODEC.decode(buf));
            networks.add(new NetworkView(ref, join, sendTo, pads, buf.readEnum(ChannelSection.class)));
        }
        return new PadInfo(id, name, link, sending, receiving, networks);
    }

    /** A list of statuses, written with its count; reading caps the count at the known resources. */
    static void writeStatuses(RegistryFriendlyByteBuf buf, List<PadStatus> s) {
        buf.writeVarInt(s.size());
        s.forEach(buf::writeEnum);
    }

    static List<PadStatus> readStatuses(RegistryFriendlyByteBuf buf) {
        // Statuses beyond the known resources are not read, so any extra entries stay unread in
        // the buffer.
        int n = Math.min(buf.readVarInt(), Resource.values().length);
        var out = new ArrayList<PadStatus>(n);
        for (int i = 0; i < n; i++) out.add(buf.readEnum(PadStatus.class));
        return out;
    }
}
