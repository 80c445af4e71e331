package com.fenralia.wireless;

import com.mojang.logging.LogUtils;
import com.fenralia.cable.CableNetwork;
import com.fenralia.cable.CableType;
import com.fenralia.cable.Candidate;
import com.fenralia.cable.Distribution;
import com.fenralia.cable.ListEntry;
import com.fenralia.cable.PlayerInventory;
import com.fenralia.cable.Resource;
import com.fenralia.cable.ResourceSettings;
import com.fenralia.cable.ResourceTransfer;
import com.fenralia.cable.SlotSet;
import com.fenralia.content.ModAttachments;
import com.fenralia.util.ChunkSafe;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Moves items, fluids and energy between linked Network Pads, reusing the
 * resource transfers of {@link CableNetwork}. A sending pad acts as the cable
 * logic's sending side, and its targets are the receiving pads' machines.
 *
 * Pads are gathered into endpoints only when the network version changes.
 * Each tick energy is shared out by groups of senders first; items and fluids
 * are then sent pad by pad within a time budget.
 */
public final class WirelessNetwork {
    /** Time budget per tick for sending items and fluids. */
    private static final long SEND_NANOS = 5_000_000;
    /** A receiving pad counts as receiving this long after its last arrival. */
    private static final int RECEIVING_TICKS = 60;
    /** How long a receiver with no room for energy is skipped. */
    private static final int FULL_WAIT = 5;
    /** How often a pad rescans its sides for its machine. */
    private static final int RESCAN_TICKS = 20;
    /** Ticks between orphan checks of a pad's chunk. */
    private static final int ORPHAN_ROUNDS = 10;
    /** Entries refreshed from the world per server tick. */
    private static final int REFRESHES_PER_TICK = 64;
    /** Queued entries a tick may look at, stale ones included, before waiting out the rest. */
    private static final int REFRESH_LOOKS_PER_TICK = 256;

    /** Each loaded chunk's pads, by level, and by chunk packed to a long. */
    private static final Map<ServerLevel, Long2ObjectMap<PadStore>> LOADED = new HashMap<>();

    /** The transfers of each resource, from the universal cable type, tried in order. */
    private static final Map<Resource, List<ResourceTransfer<?>>> TRANSFERS = new EnumMap<>(Resource.class);

    static {
        for (var transfer : CableType.UNIVERSAL.transfers()) {
            TRANSFERS.computeIfAbsent(transfer.resource(), r -> new ArrayList<>()).add(transfer);
        }
    }

    /**
     * Bumped by everything that could change what a pad does — a pad loading or
     * unloading, a link changing, settings changing. The endpoints are rebuilt
     * only when this moves.
     */
    private static long version;
    /** The version the endpoints were last built for. */
    private static long builtVersion = -1;
    /** Each linked pad's endpoint, kept across gathers while its pad stays where it was. */
    private static final Map<Pad, Endpoint> ENDPOINTS = new IdentityHashMap<>();
    /** Pads with at least one send enabled. */
    private static List<Endpoint> senders = List.of();
    /** Pads sending energy. */
    private static List<Endpoint> energySenders = List.of();
    /** Loaded linked pads per network channel, a player's personal pad counted once. */
    private static Map<UUID, Integer> loadedPads = Map.of();
    /** Receiving pads per channel. */
    private static Map<UUID, List<Endpoint>> receivers = Map.of();
    /** The receiving pads addressed by id, whichever network they sit in. */
    private static Map<UUID, List<Endpoint>> receiversById = Map.of();
    /**
     * Each network target's receivers, shared by every pad that sends to it,
     * until the endpoints or the channels change.
     */
    private static final Map<ShareKey, Shared> SHARED = new HashMap<>();
    /**
     * Receiver groups deduplicated by content, so two targets with the same
     * members share one list and one cursor.
     */
    private static final Map<List<Endpoint>, Shared> INTERNED = new HashMap<>();
    /** The endpoints and channel versions the shared cache was built against. */
    private static long sharedBuilt = -1;
    private static int sharedFor = -1;
    /** The round-robin start of the next sending pass. */
    private static int cursor;
    /** The server tick, for staggering the chunk work. */
    private static long tick;
    /** Pads whose entries need rebuilding from the world, mapped to where they were seen. */
    private static final Map<Pad, Refresh> REFRESH = new LinkedHashMap<>();
    /** The pad whose move is in progress, so the arrival callback can count it. */
    @Nullable
    private static Pad sendingNow;

    /** Length of the usage ring in ticks. */
    private static final int USAGE_TICKS = 100;
    /**
     * Time spent and amounts moved per network channel, dropped once the
     * channel has been quiet for longer than the ring.
     */
    private static final Map<UUID, UsageLog> USAGE = new HashMap<>();
    /** The tick the usage ring's slot belongs to. */
    private static int usageTick;
    /** When an energy failure was last logged, so at most one is logged every ten seconds. */
    private static long energyFailureLogged;

    private WirelessNetwork() {}

    /**
     * One pad as the network reaches it: where it loaded, or the player wearing
     * it. Both work the same from here on — settings, machines, arrivals —
     * only a worn pad's ends are a player instead of a block.
     */
    private static final class Endpoint {
        private final ServerLevel level;
        private final PadPos at;
        private final Pad pad;
        /** The wearer, for a pad worn on a slot. */
        @Nullable
        private final ServerPlayer player;
        /** The pad's slot. */
        private final int slot;
        /** Reachable pads per resource and target, kept until the network, channels or settings change. */
        private final Map<ReachKey, Reach> reach = new HashMap<>();
        private long reachBuilt = -1;
        private int reachFor = -1;
        private int reachSettings = -1;
        /** This sender's ordered receiver tiers, cleared together with its reach. */
        private final Map<OrderKey, Ordered> ordered = new HashMap<>();

        /** This pad's six side energy caches, made on first use. */
        @Nullable
        private List<BlockCapabilityCache<IEnergyStorage, @Nullable Direction>> energy;
        /** The face that last gave energy, or -1 when none has ever. */
        private int givingFace = -1;
        /** The face that last took energy. */
        private int takingFace = -1;
        private long givingRescan;
        private long takingRescan;

        /** Until when this pad's machine is known to be full. */
        private long fullUntil;

        Endpoint(ServerLevel level, PadPos at, Pad pad) {
            this(level, at, pad, null);
        }

        Endpoint(ServerPlayer player, Pad pad) {
            this(player.serverLevel(), new PadPos(player.blockPosition(), Direction.UP), pad, player);
        }

        private Endpoint(ServerLevel level, PadPos at, Pad pad, @Nullable ServerPlayer player) {
            this.level = level;
            this.at = at;
            this.pad = pad;
            this.player = player;
            this.slot = pad.slot();
        }

        /**
         * A worn pad follows its player, whose level and position change as they move.
         */
        ServerLevel level() { return player != null ? player.serverLevel() : level; }

        PadPos at() {
            return player != null ? new PadPos(player.blockPosition(), Direction.UP) : at;
        }

        /** Whether the pad can be attempted this tick at all. */
        boolean active() {
            // A pad on a block is always active; a worn one only while its player is alive, in the
            // world and not spectating.
            return player == null || player.isAlive() && !player.isRemoved() && !player.isSpectator();
        }

        Pad pad() { return pad; }

        /** Whether any side offers an energy capability; a worn pad always counts. */
        boolean handlesEnergy() {
            if (player != null) return true;
            for (var cache : energyCaches()) {
                if (cache.getCapability() != null) return true;
            }
            return false;
        }

        /** The storage energy is taken from, or {@code null} when there is none. */
        @Nullable
        IEnergyStorage giving(long now) {
            if (player != null) return active() ? PlayerInventory.energy(player, slot) : null;
            var known = givingFace >= 0 ? energyCaches().get(givingFace).getCapability() : null;
            // Keep the known face until the rescan is due, or while it still has energy.
            if (known != null && (now < givingRescan || known.extractEnergy(Integer.MAX_VALUE, true) > 0)) return known;
            givingRescan = nextRescan(now);
            int found = scan(true);
            if (found >= 0) {
                givingFace = found;
                return energyCaches().get(found).getCapability();
            }
            // When no face gives, the last known storage is returned anyway, still possibly null.
            return known;
        }

        /** The storage energy is put into. */
        @Nullable
        IEnergyStorage taking(long now) {
            if (player != null) return active() ? PlayerInventory.energy(player, slot) : null;
            var known = takingFace >= 0 ? energyCaches().get(takingFace).getCapability() : null;
            // Unlike giving, the known face is kept until the rescan whether or
            // not it has room.
            if (known != null && now < takingRescan) return known;
            takingRescan = nextRescan(now);
            int found = scan(false);
            if (found >= 0) {
                takingFace = found;
                return energyCaches().get(found).getCapability();
            }
            return known;
        }

        private long nextRescan(long now) {
            // Rescans come due on tick boundaries that differ per pad id, so pads rescan on
            // different ticks instead of all at once. Example: with RESCAN_TICKS 20, now 100 and
            // an offset of 7 the next rescan is tick 113.
            return now + RESCAN_TICKS - Math.floorMod(now + pad.id().hashCode(), RESCAN_TICKS);
        }

        /**
         * Looks at the pad's own face first, then the others in order, for one
         * that gives (or takes) energy.
         */
        private int scan(boolean giving) {
            int own = at.face().ordinal();
            // Step -1 looks at the pad's own face first; the loop then skips that face when it
            // comes up again in order.
            for (int i = -1; i < 6; i++) {
                int face = i < 0 ? own : i;
                if (i == own) continue;
                var storage = energyCaches().get(face).getCapability();
                if (storage == null) continue;
                int offer = giving ? storage.extractEnergy(Integer.MAX_VALUE, true)
                    : storage.receiveEnergy(Integer.MAX_VALUE, true);
                if (offer > 0) return face;
            }
            return -1;
        }

        private List<BlockCapabilityCache<IEnergyStorage, @Nullable Direction>> energyCaches() {
            if (energy == null) {
                List<BlockCapabilityCache<IEnergyStorage, @Nullable Direction>> caches = new ArrayList<>(6);
                for (var side : Direction.values()) {
                    caches.add(BlockCapabilityCache.create(Capabilities.EnergyStorage.BLOCK, level, at.pos(), side));
                }
                energy = caches;
            }
            return energy;
        }

        /** Face this pad gives {@code transfer}'s content from, or {@code null} when it gives none. */
        @Nullable
        Direction giveFace(ResourceTransfer<?> transfer, Resource resource, long now) {
            // A worn pad gives from its slot, reported as the UP face.
            if (player != null) return transfer.slotGives(player, slot) ? Direction.UP : null;
            Integer known = takeFaces.get(transfer);
            // Before the rescan is due, a cached face that no longer gives yields null instead of
            // being rescanned early.
            if (known != null && now < takeRescans.getOrDefault(transfer, 0L)) {
                Direction face = Direction.values()[known];
                if (transfer.gives(level, at.pos(), face)) return face;
            } else {
                takeRescans.put(transfer, nextRescan(now));
                // Rescan which face gives, and whether any side connects at all.
                Direction face = takeFace(level, at, resource, transfer);
                takeFaces.put(transfer, face.ordinal());
                boolean any = false;
                for (Direction side : Direction.values()) any |= transfer.canConnect(level, at.pos(), side);
                // Whether any side connects is refreshed only with the rescan; until the first
                // rescan handles() assumes yes.
                handled.put(transfer, any);
                return transfer.gives(level, at.pos(), face) ? face : null;
            }
            return null;
        }

        /** Whether some side of this pad's host connects for {@code transfer} at all. */
        boolean handles(ResourceTransfer<?> transfer) {
            return handled.getOrDefault(transfer, true);
        }

        private final Map<ResourceTransfer<?>, Integer> takeFaces = new IdentityHashMap<>();
        private final Map<ResourceTransfer<?>, Long> takeRescans = new IdentityHashMap<>();
        private final Map<ResourceTransfer<?>, Boolean> handled = new IdentityHashMap<>();

        /** This pad's receiving target per resource, made on first use. */
        private final CableNetwork.Target[] targets = new CableNetwork.Target[Resource.values().length];

        CableNetwork.Target target(Resource resource) {
            var target = targets[resource.ordinal()];
            if (target == null) {
                // Arrivals are stamped with the level's time when they happen, so a worn pad reads
                // its player's current level.
                ResourceTransfer.Arrivals arrivals = (what, amount) -> {
                    long now = level().getGameTime();
                    pad.received(resource, what, amount, now);
                    // The pad sending right now counts what arrived as well.
                    Pad sending = sendingNow;
                    if (sending != null) sending.countContent(resource, true, what, amount, now);
                };
                if (player != null) {
                    // A worn pad's target gets no level and sits at the origin; a Place built from
                    // the player's slot carries the delivery, limited by the pad's allowance at
                    // the time.
                    target = new CableNetwork.Target(null, BlockPos.ZERO, Direction.UP, pad.settings(), arrivals,
                        SlotSet.ANY, false, new PlayerInventory.Place(player, slot,
                        () -> pad.allowance(resource, level().getGameTime())));
                } else {
                    target = new CableNetwork.Target(level, at.pos(), at.face(), pad.settings(), arrivals,
                        SlotSet.ANY, true, null);
                }
                targets[resource.ordinal()] = target;
            }
            return target;
        }
    }

    /** Where a pad was seen, for rebuilding its entry once it is ticking again. */
    private record Refresh(ServerLevel level, PadPos at) {}

    public record Usage(double averageMillis, double peakMillis, List<Long> movedPerSecond, int loadedPads) {
        /** A copy with all numbers zeroed and the loaded count hidden. */
        public Usage hidingLoaded() {
            // The moved list keeps its length, one zero per resource, so the codec's list size
            // still fits.
            return new Usage(0, 0, movedPerSecond.stream().map(moved -> 0L).toList(), -1);
        }

        /** Whether the loaded count is left out of this read. */
        public boolean hidden() { return loadedPads < 0; }

        public static final StreamCodec<RegistryFriendlyByteBuf, Usage> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, Usage::averageMillis,
            ByteBufCodecs.DOUBLE, Usage::peakMillis,
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(Resource.values().length)), Usage::movedPerSecond,
            ByteBufCodecs.VAR_INT, Usage::loadedPads,
            Usage::new);

        /** What a resource moved in its latest second. */
        public long moved(Resource resource) {
            return resource.ordinal() < movedPerSecond.size() ? movedPerSecond.get(resource.ordinal()) : 0;
        }
    }

    /**
     * Rings of time spent and amounts moved, one slot per tick. Each tick's
     * work lands in the current slot and is summed when read.
     */
    private static final class UsageLog {
        private final long[] nanos = new long[USAGE_TICKS];
        private final long[][] moved = new long[Resource.values().length][USAGE_TICKS];
        private long tickNanos;
        private final long[] tickMoved = new long[Resource.values().length];
        /** Ticks since anything moved at all. */
        private int quietTicks;
    }

    private static UsageLog usageOf(UUID network) {
        return USAGE.computeIfAbsent(network, key -> new UsageLog());
    }

    /** The end of a server tick: files the tick's slot and drops the quiet channels. */
    private static void logUsage() {
        int slot = Math.floorMod(usageTick, USAGE_TICKS);
        USAGE.values().removeIf(log -> {
            // Writing the slot overwrites what was there a full ring ago.
            log.nanos[slot] = log.tickNanos;
            boolean moved = false;
            for (int i = 0; i < log.tickMoved.length; i++) {
                moved |= log.tickMoved[i] > 0;
                log.moved[i][slot] = log.tickMoved[i];
                log.tickMoved[i] = 0;
            }
            log.quietTicks = moved ? 0 : log.quietTicks + 1;
            log.tickNanos = 0;
            // A channel quiet longer than the ring has nothing left to report and is dropped from
            // the map.
            return log.quietTicks > USAGE_TICKS;
        });
        usageTick++;
    }

    /**
     * A channel's recent usage: average time per tick over the last second,
     * peak over the whole ring, and amounts moved in the last second.
     */
    public static Usage usage(UUID network) {
        var log = USAGE.get(network);
        int loaded = loadedPads.getOrDefault(network, 0);
        List<Long> perSecond = new ArrayList<>();
        if (log == null) {
            for (int i = 0; i < Resource.values().length; i++) perSecond.add(0L);
            return new Usage(0, 0, perSecond, loaded);
        }
        long lastSecond = 0;
        long peak = 0;
        // back starts at 1 because usageTick has already moved past the slot last filed.
        for (int back = 1; back <= USAGE_TICKS; back++) {
            int slot = Math.floorMod(usageTick - back, USAGE_TICKS);
            // The last second is the newest USAGE_TICKS / 5 slots, that is 20 ticks; the peak
            // looks at the whole ring.
            if (back <= USAGE_TICKS / 5) lastSecond += log.nanos[slot];
            peak = Math.max(peak, log.nanos[slot]);
        }
        for (var series : log.moved) {
            long moved = 0;
            for (int back = 1; back <= USAGE_TICKS / 5; back++) {
                moved += series[Math.floorMod(usageTick - back, USAGE_TICKS)];
            }
            perSecond.add(moved);
        }
        // Nanoseconds become milliseconds; the average is per tick over the 20 ticks of the last
        // second.
        return new Usage(lastSecond / (USAGE_TICKS / 5.0) / 1e6, peak / 1e6, perSecond, loaded);
    }

    /** Files one send's time against its channel, or nothing when it had none. */
    private static void logTime(Endpoint sender, long startedAt, ChannelData channels) {
        var link = sender.pad().link();
        // Time is filed only for pads whose channel still exists, so deleted channels get no new
        // log.
        if (link != null && channels.get(link.channel()) != null) {
            usageOf(link.channel()).tickNanos += System.nanoTime() - startedAt;
        }
    }

    /** Files what a send actually moved, and counts it on the pad. */
    private static void logMoved(Endpoint sender, Resource resource, long amount) {
        var link = sender.pad().link();
        if (link != null && amount > 0) {
            usageOf(link.channel()).tickMoved[resource.ordinal()] += amount;
            sender.pad().sent(resource, amount, sender.level().getGameTime());
        }
    }

    /** Key of a sender's cached reach. */
    private record ReachKey(Resource resource, @Nullable PadTarget to) {}

    /**
     * What a sender's order is sorted by — per sender, because the priorities
     * are its own and nearest is measured from it.
     */
    private record OrderKey(Resource resource, @Nullable PadTarget to, Distribution distribution) {}

    /**
     * A sender's receivers in priority tiers, highest first, nearest first
     * inside one tier when asked. Each tier keeps its own cursor and dry count.
     */
    private record Ordered(List<List<Endpoint>> groups, List<int[]> cursors, List<int[]> dry, List<Endpoint> from,
                           int settings, long until) {}

    /** The receivers a sender reaches, whether a permission refused some, and their shared cursor. */
    private record Reach(List<Endpoint> receivers, boolean refusedSend, int[] cursor) {
        static final Reach NONE = new Reach(List.of(), false);

        /** A fresh round-robin handle for a reach that is not shared. */
        Reach(List<Endpoint> receivers, boolean refusedSend) {
            this(receivers, refusedSend, new int[1]);
        }
    }

    private record ShareKey(UUID network, @Nullable String group, Resource resource) {}

    /** A network target's receivers, resolved against one resource. */
    private record Shared(List<Endpoint> receivers, boolean choosy, int[] cursor, Set<GlobalPos> machines) {}

    /** The network changed: pads loading or unloading, links, or settings. */
    static void changed() { version++; }

    /** A pad's chunk loaded. */
    static void loaded(ServerLevel level, ChunkPos chunk, PadStore store) {
        LOADED.computeIfAbsent(level, l -> new Long2ObjectOpenHashMap<>()).put(chunk.toLong(), store);
        // Only a chunk holding a linked pad changes the network.
        if (linked(store)) changed();
    }

    private static boolean linked(PadStore store) {
        for (var pad : store.pads().values()) if (pad.link() != null) return true;
        return false;
    }

    /** The pad loaded at {@code at}, when its chunk is loaded. */
    @Nullable
    static Pad padInMemory(ServerLevel level, PadPos at) {
        var stores = LOADED.get(level);
        PadStore store = stores == null ? null : stores.get(ChunkPos.asLong(at.pos()));
        return store == null ? null : store.pads().get(at);
    }

    /** Channels whose loaded pads need redrawing. */
    private static final Set<UUID> RECOLORED = new HashSet<>();
    /** Ticks between redraws of recolored channels. */
    private static final int REDRAW_TICKS = 10;

    /** Marks a network's loaded pads for redrawing. */
    public static void networkChanged(UUID network) {
        RECOLORED.add(network);
    }

    /** Lines online players' slot pads back up with their slots as they are now. */
    private static void realignSlots(MinecraftServer server) {
        ChannelData channels = ChannelData.get(server);
        for (var player : server.getPlayerList().getPlayers()) {
            var personal = channels.personalPad(player.getUUID());
            if (personal != null && !personal.settings().slots().isEmpty()) {
                personal.settings().realign(PlayerInventory.slots(player)
                    .stream().map(PlayerInventory.Slot::place).toList());
            }
        }
    }

    /** Resyncs the loaded stores holding pads of the recolored channels. */
    private static void redraw() {
        Set<UUID> networks = Set.copyOf(RECOLORED);
        RECOLORED.clear();
        for (var stores : LOADED.values()) {
            for (var store : stores.values()) {
                boolean touched = store.pads().values().stream()
                    .anyMatch(p -> p.link() != null && networks.contains(p.link().channel()));
                if (touched) store.resync();
            }
        }
    }

    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) return;
        PadStore store = chunk.getExistingDataOrNull(ModAttachments.PADS);
        ChannelData channels = ChannelData.get(level.getServer());
        // Forget saved pads of this chunk that it no longer holds.
        Set<UUID> present = new HashSet<>();
        if (store != null) store.pads().values().forEach(pad -> present.add(pad.id()));
        // Saved entries for pads this chunk no longer holds are forgotten even when the chunk
        // holds no pads at all.
        channels.forgetMissing(level.dimension(), chunk.getPos(), present);
        if (store == null) return;
        loaded(level, chunk.getPos(), store);
        store.pads().forEach((at, pad) -> {
            // A config changed while the pad was unloaded applies now.
            var pending = channels.takePending(pad.id());
            if (pending != null) pad.apply(pending);
            // A quick entry is put in now; the full one, which reads the world, waits for
            // refreshEntries.
            channels.putPad(PadEntry.of(level, at, pad, channels.pad(pad.id()), false));
            // The full entry is rebuilt later, paced by refreshEntries.
            refreshLater(level, at, pad);
        });
    }

    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var stores = LOADED.get(level);
        // Only a chunk that held a linked pad bumps the version when it unloads.
        PadStore store = stores == null ? null : stores.remove(event.getChunk().getPos().toLong());
        if (store != null && linked(store)) changed();
    }

    public static void onLevelUnload(LevelEvent.Unload event) {
        if (LOADED.remove(event.getLevel()) != null) changed();
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        LOADED.clear();
        ENDPOINTS.clear();
        SHARED.clear();
        INTERNED.clear();
        REFRESH.clear();
        RECOLORED.clear();
        PlayerInventory.forget();
        senders = List.of();
        energySenders = List.of();
        loadedPads = Map.of();
        USAGE.clear();
        receivers = Map.of();
        receiversById = Map.of();
        // The version is bumped so that the next server's first tick gathers from scratch.
        changed();
    }

    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ChannelData channels = ChannelData.get(player.server);
            channels.personal(player);
            channels.seen(player.getUUID(), player.getGameProfile().getName());
            changed(); // the player's pad joins the sending again
        }
    }

    /**
     * A player change may change what he wears, so the cached inventories are
     * dropped and the network is gathered again.
     */
    public static void onPlayerChanged(PlayerEvent event) {
        // Any player event passed here drops the cached player inventories and forces a regather.
        if (event.getEntity() instanceof ServerPlayer) {
            PlayerInventory.forget();
            changed();
        }
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        tick++;
        LOADED.forEach((level, stores) -> {
            for (var entry : stores.long2ObjectEntrySet()) {
                // Each chunk is checked once every ORPHAN_ROUNDS ticks, spread over the ticks.
                if (Math.floorMod(entry.getLongKey() + tick, ORPHAN_ROUNDS) == 0) takeOffOrphans(level, entry.getValue());
            }
        });
        refreshEntries();
        if (PlayerInventory.hasCurios() && tick % REALIGN_TICKS == 0) realignSlots(event.getServer());
        if (!RECOLORED.isEmpty() && tick % REDRAW_TICKS == 0) redraw();
        send(event.getServer());
    }

    /** Whether the block at a pad can host it, counting a failing check as yes. */
    private static boolean canHost(ServerLevel level, PadPos at) {
        try {
            return Pads.canHost(level, at);
        } catch (RuntimeException e) {
            LOGGER.error("Looking at the machine of the Network Pad at {} failed", at.pos(), e);
            // A failing host check counts as yes, so an error keeps the pad instead of taking it
            // off.
            return true;
        }
    }

    /**
     * Pads whose block changed: another block that can host them takes them
     * over, and pads left on air or on a block that cannot host them are taken off.
     */
    private static void takeOffOrphans(ServerLevel level, PadStore store) {
        ChunkAccess chunk = store.chunk();
        // Only a store whose chunk is the one currently loaded is checked, so a stale store left
        // from an earlier load of the chunk is ignored.
        if (level.getChunkSource().getChunkNow(chunk.getPos().x, chunk.getPos().z) != chunk) return;
        List<PadPos> orphans = null;
        Map<Pad, BlockState> moved = null;
        for (var entry : store.pads().entrySet()) {
            BlockState state = chunk.getBlockState(entry.getKey().pos());
            if (entry.getValue().hostedBy(state)) continue;
            // A changed block that is ticking and can host the pad takes it over instead of it
            // being taken off.
            if (!state.isAir() && ChunkSafe.ticking(level, entry.getKey().pos()) && canHost(level, entry.getKey())) {
                if (moved == null) moved = new IdentityHashMap<>();
                moved.put(entry.getValue(), state);
                continue;
            }
            // A block that is not ticking yet is left alone.
            if (!state.isAir() && !ChunkSafe.ticking(level, entry.getKey().pos())) continue;
            if (orphans == null) orphans = new ArrayList<>();
            orphans.add(entry.getKey());
        }
        // Rehosting and taking off happen after the loop, because both may change the map being
        // walked.
        if (moved != null) moved.forEach((pad, host) -> pad.rehost(host.getBlock()));
        if (orphans != null) orphans.forEach(at -> Pads.takeOff(level, at, null));
    }

    /**
     * Queues a pad's entry to be rebuilt from the world once its chunk ticks,
     * at most {@link #REFRESHES_PER_TICK} a tick.
     */
    static void refreshLater(ServerLevel level, PadPos at, Pad pad) {
        // Queuing the same pad again replaces its place and keeps its spot in the queue.
        REFRESH.put(pad, new Refresh(level, at));
    }

    private static void refreshEntries() {
        if (REFRESH.isEmpty()) return;
        int refreshed = 0;
        int looked = 0;
        List<Map.Entry<Pad, Refresh>> waiting = new ArrayList<>();
        var it = REFRESH.entrySet().iterator();
        // Stale entries cost lookups too, so they spend a budget as well: a
        // flood of queued entries stays spread over ticks.
        while (it.hasNext() && refreshed < REFRESHES_PER_TICK && looked < REFRESH_LOOKS_PER_TICK) {
            var entry = it.next();
            var refresh = entry.getValue();
            Pad pad = entry.getKey();
            looked++;
            // Every looked-at entry leaves the queue; waiting ones are put back after the loop, at
            // the end, so the map is not changed while it is iterated and the next tick starts at
            // fresh entries.
            it.remove();
            // Replaced or removed since queued: that pad refreshes itself or is
            // gone. Checked without reading the chunk.
            if (padInMemory(refresh.level(), refresh.at()) != pad) continue;
            if (ChunkSafe.ticking(refresh.level(), refresh.at().pos())) {
                ChannelData channels = ChannelData.get(refresh.level().getServer());
                try {
                    // A failure to build one entry is logged and still counts against the budget,
                    // so a broken pad cannot stall the queue.
                    channels.putPad(PadEntry.of(refresh.level(), refresh.at(), pad, channels.pad(pad.id()), true));
                } catch (RuntimeException e) {
                    LOGGER.error("Looking at the machine of the Network Pad at {} failed", refresh.at().pos(), e);
                }
                refreshed++;
            } else {
                waiting.add(entry);
            }
        }
        waiting.forEach(e -> REFRESH.put(e.getKey(), e.getValue()));
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** A pad whose send failed waits this long before it is tried again. */
    private static final int FAILED_WAIT = 20 * 10;

    /** How often a nearest order involving players is sorted again. */
    private static final int MOVING_ORDER_TICKS = 100;

    /** Ticks between realigning players' slot pads. */
    private static final int REALIGN_TICKS = 20;

    /**
     * Collects the linked pads of one gather: who sends, who receives per
     * channel and per id, and how many pads each channel has loaded.
     */
    private static final class Gathered {
        private final List<Endpoint> sending = new ArrayList<>();
        private final List<Endpoint> sendingEnergy = new ArrayList<>();
        private final Map<UUID, List<Endpoint>> receiving = new HashMap<>();
        private final Map<UUID, List<Endpoint>> byId = new HashMap<>();
        private final Map<UUID, Integer> counted = new HashMap<>();
        private final Map<Pad, Endpoint> kept = new IdentityHashMap<>();

        void add(Pad pad, Endpoint endpoint) {
            if (pad.link() == null) return;
            if (pad.slot() < 0) counted.merge(pad.link().channel(), 1, Integer::sum);
            kept.put(pad, endpoint);
            if (pad.settings().sendsAny()) sending.add(endpoint);
            if (pad.settings().sends(Resource.ENERGY)) sendingEnergy.add(endpoint);
            if (pad.settings().receivesAny()) {
                receiving.computeIfAbsent(pad.link().channel(), id -> new ArrayList<>()).add(endpoint);
                byId.computeIfAbsent(pad.id(), id -> new ArrayList<>()).add(endpoint);
                // A pad listed under a different id is also reachable by that id.
                if (!pad.listedId().equals(pad.id())) byId.computeIfAbsent(pad.listedId(), id -> new ArrayList<>()).add(endpoint);
            }
        }
    }

    private static void gather(MinecraftServer server) {
        Gathered gathered = new Gathered();
        LOADED.forEach((level, stores) -> {
            for (PadStore store : stores.values()) {
                store.pads().forEach((at, pad) -> {
                    // An endpoint is reused only when its pad sits in the same level and place, so
                    // its cached faces and energy caches still point at the right block.
                    Endpoint cached = ENDPOINTS.get(pad);
                    gathered.add(pad, cached != null && cached.level() == level && cached.at().equals(at)
                        ? cached : new Endpoint(level, at, pad));
                });
            }
        });
        ChannelData channels = ChannelData.get(server);
        for (var player : server.getPlayerList().getPlayers()) {
            var pad = channels.personalPad(player.getUUID());
            if (pad == null || pad.link() == null) continue;
            // A player's personal pad counts once per channel, however many slot pads it has; the
            // pads counted in Gathered.add are only the block ones, with a negative slot.
            gathered.counted.merge(pad.link().channel(), 1, Integer::sum);
            // Slot settings follow the slots as they are now.
            if (PlayerInventory.hasCurios()) {
                pad.settings().realign(PlayerInventory.slots(player).stream()
                    .map(PlayerInventory.Slot::place).toList());
            }
            // Slots that neither send nor receive get no endpoint at all.
            pad.settings().slots().forEach((place, settings) -> {
                if (!settings.sendsAny() && !settings.receivesAny()) return;
                Pad slotPad = pad.slotPad(place);
                Endpoint cached = ENDPOINTS.get(slotPad);
                // A cached slot endpoint is reused only for the same player object, so a respawned
                // or relogged player gets a fresh one.
                gathered.add(slotPad, cached != null && cached.player == player ? cached : new Endpoint(player, slotPad));
            });
        }
        // Endpoints of pads no longer gathered are dropped here, along with their caches.
        ENDPOINTS.clear();
        ENDPOINTS.putAll(gathered.kept);
        senders = gathered.sending;
        energySenders = gathered.sendingEnergy;
        loadedPads = gathered.counted;
        receivers = gathered.receiving;
        receiversById = gathered.byId;
        builtVersion = version;
    }

    private static void send(MinecraftServer server) {
        // The endpoints are rebuilt lazily here, at most once per tick, however many changes
        // bumped the version.
        if (builtVersion != version) gather(server);
        if (senders.isEmpty()) {
            logUsage();
            return;
        }
        ChannelData channels = ChannelData.get(server);
        // Energy is shared out by groups of senders before any item moves.
        try {
            sendEnergy(channels);
        } catch (RuntimeException e) {
            LOGGER.error("Sending energy between Network Pads failed", e);
        }
        int count = senders.size();
        // The round-robin resumes where the last tick's budget ran out, so pads late in the list
        // are not starved when the time budget ends the pass early.
        int start = cursor % count;
        int done = 0;
        long deadline = System.nanoTime() + SEND_NANOS;
        // At least one pad is sent whenever the deadline has not already passed; the check comes
        // before each pad, so one slow pad can overrun the budget.
        while (done < count && System.nanoTime() < deadline) {
            Endpoint sender = senders.get((start + done) % count);
            long startNanos = System.nanoTime();
            try {
                send(sender, channels);
            } catch (RuntimeException e) {
                // One failing pad must not stop the others; it waits a while instead.
                failed(sender, e);
            }
            logTime(sender, startNanos, channels);
            done++;
        }
        // done is always at most count, so the cursor stays a valid index.
        cursor = (start + done) % count;
        logUsage();
    }

    /** Logs a sending pad's failure and makes all its resources wait {@link #FAILED_WAIT} ticks. */
    private static void failed(Endpoint sender, RuntimeException error) {
        LOGGER.error("A Network Pad at {} in {} failed to send; it waits a while",
            sender.at().pos(), sender.level().dimension().location(), error);
        long now = sender.level().getGameTime();
        for (Resource resource : Resource.values()) {
            sender.pad().operated(resource, now + FAILED_WAIT, PadStatus.WAITING);
        }
    }

    private static void send(Endpoint sender, ChannelData channels) {
        ServerLevel level = sender.level();
        BlockPos sourcePos = sender.at().pos();
        if (!sender.active() || !ChunkSafe.ticking(level, sourcePos)) return;
        Pad pad = sender.pad();
        long now = level.getGameTime();
        for (Resource resource : Resource.values()) {
            // Energy is sent by sendEnergy.
            if (resource == Resource.ENERGY) continue;
            if (!pad.settings().sends(resource)) continue;
            var settings = pad.settings().of(resource);
            if (!settings.active(level)) continue;
            int interval = settings.interval(Pad.LIMITS);
            // The pad position's hash staggers when each pad's interval comes due, so pads with
            // the same interval do not all fire on one tick.
            if (pad.ticksSinceOp(resource, interval, now, sourcePos.hashCode()) < interval) continue;
            pad.operated(resource, now, send(sender, resource, settings, channels, now));
        }
    }

    /** Where a filter entry sends to, and into which slots. */
    private record Route(@Nullable PadTarget to, SlotSet into) {
        static final Route LIST = new Route(null, SlotSet.ANY);
    }

    /**
     * Sends one resource from a pad along each of its routes, reusing the
     * cable transfers, and returns the pad's resulting status.
     */
    private static PadStatus send(Endpoint sender, Resource resource, ResourceSettings settings,
                                  ChannelData channels, long now) {
        PadLink link = sender.pad().link();
        Channel own = link == null ? null : channels.get(link.channel());
        if (own == null) return PadStatus.NO_CHANNEL;
        if (!own.can(link.linkedBy(), ChannelPermission.LINK)) return PadStatus.NO_PERMISSION;
        List<ResourceTransfer<?>> transfers = TRANSFERS.getOrDefault(resource, List.of());
        Direction[] faces = new Direction[transfers.size()];
        boolean gives = false;
        boolean connects = false;
        for (int i = 0; i < transfers.size(); i++) {
            faces[i] = sender.giveFace(transfers.get(i), resource, now);
            gives |= faces[i] != null;
            connects |= sender.handles(transfers.get(i));
        }
        // A pad whose host connects on some side but gives nothing yet waits; one with no
        // connecting side at all is unavailable.
        if (!gives) return connects ? PadStatus.WAITING : PadStatus.UNAVAILABLE;
        boolean[] refusedSend = {false};
        boolean anyDestination = false;
        long amount = settings.amount(Pad.LIMITS);
        long left = amount;
        var from = settings.takeFromSlots();
        int turn = sender.pad().nextTurn(resource);
        // Each route has its own targets, and the routes take turns starting.
        var routes = routes(settings);
        for (int i = 0; i < routes.size() && left > 0; i++) {
            // The pad's turn rotates which route starts first, so with a limited amount the first
            // route does not always win.
            Route route = routes.get(Math.floorMod(turn + i, routes.size()));
            var tiers = targets(sender, link, resource, route, route.into().and(settings.sendInto()),
                settings.distribution(), channels, refusedSend);
            if (tiers.isEmpty()) continue;
            anyDestination = true;
            // With several routes a candidate must also belong to this route, going by the first
            // entry that allows it, so an item is sent only along the route its entry names.
            Predicate<Candidate> listed = routes.size() == 1 ? settings::allows
                : c -> settings.allows(c) && route(settings, c).equals(route);
            for (int t = 0; t < transfers.size() && left > 0; t++) {
                if (faces[t] == null) continue;
                boolean shared = settings.distribution() == Distribution.EVEN;
                var transfer = transfers.get(t);
                for (var targets : tiers) {
                    if (left <= 0) break;
                    // again() restarts from the cursor as the previous transfer left it, so each
                    // transfer type continues the round-robin instead of beginning at the same
                    // receiver.
                    targets = targets.again();
                    int[] walked = new int[2];
                    // sendingNow lets each receiver's arrival callback credit the sender as well;
                    // the finally clears it even when a transfer throws, so a later arrival is
                    // never credited to this pad.
                    sendingNow = sender.pad();
                    // Transfers take an int limit, so a long amount is clamped for each call.
                    int most = (int) Math.min(left, Integer.MAX_VALUE);
                    try {
                        left -= sender.player != null
                            ? transfer.transferFrom(sender.player, sender.slot, targets, listed, most, walked, shared)
                            : shared
                            ? transfer.transferShared(sender.level(), sender.at().pos(), faces[t], targets, listed, from, most, walked)
                            : transfer.transferWalk(sender.level(), sender.at().pos(), faces[t], targets, listed, from, most, walked);
                    } finally {
                        sendingNow = null;
                    }
                    targets.walked(walked);
                    // A lower tier only gets a turn once this one was tried in full.
                    if (left > 0 && !targets.triedAll(walked[0])) break;
                }
            }
        }
        // Without any reachable destination, a refused permission is reported before a plain lack
        // of destination.
        if (!anyDestination) return refusedSend[0] ? PadStatus.NO_PERMISSION : PadStatus.NO_DESTINATION;
        logMoved(sender, resource, amount - left);
        // A tick counts as SENDING when anything moved, even if some amount was left over.
        return left < amount ? PadStatus.SENDING : PadStatus.WAITING;
    }

    /**
     * The distinct routes of the pad's allowing entries, or the plain list
     * route when there are none.
     */
    private static List<Route> routes(ResourceSettings settings) {
        Set<Route> routes = new LinkedHashSet<>();
        for (ListEntry entry : settings.filter()) {
            if (!entry.blacklist()) routes.add(new Route(entry.to(), entry.into()));
        }
        return routes.isEmpty() ? List.of(Route.LIST) : List.copyOf(routes);
    }

    /** The route of the first entry allowing a candidate. */
    private static Route route(ResourceSettings settings, Candidate candidate) {
        ListEntry entry = settings.firstAllowing(candidate);
        return entry == null ? Route.LIST : new Route(entry.to(), entry.into());
    }

    /**
     * Receivers split by priority, highest first: a tier only gets a turn when
     * the ones above were tried in full, and each tier walks its own cursor.
     */
    private static List<Targets> targets(Endpoint sender, PadLink link, Resource resource,
                                       Route route, SlotSet into, Distribution distribution,
                                       ChannelData channels, boolean[] refusedSend) {
        Reach reach = reach(sender, link, resource, route.to(), channels);
        refusedSend[0] |= reach.refusedSend();
        List<Endpoint> reachable = reach.receivers();
        if (reachable.isEmpty()) return List.of();
        // Without priorities or a nearest rule the reachable set is one tier on
        // its shared cursor.
        if (distribution != Distribution.NEAREST && !sender.pad().settings().hasPriorities(resource)) {
            return List.of(new Targets(reachable, reach.cursor(), null, resource, into, distribution));
        }
        Ordered ordered = ordered(sender, reach, new OrderKey(resource, route.to(), distribution));
        List<Targets> tiers = new ArrayList<>(ordered.groups().size());
        for (int i = 0; i < ordered.groups().size(); i++) {
            tiers.add(new Targets(ordered.groups().get(i), ordered.cursors().get(i), ordered.dry().get(i), resource, into, distribution));
        }
        return tiers;
    }

    /**
     * Orders the reachable set into priority tiers — highest first, nearest
     * first inside a tier when asked. Kept while the reach list and the pad's
     * settings hold.
     */
    private static Ordered ordered(Endpoint sender, Reach reach, OrderKey key) {
        PadSettings settings = sender.pad().settings();
        long now = sender.level().getGameTime();
        Ordered known = sender.ordered.get(key);
        if (known != null && known.from() == reach.receivers()
            && known.settings() == settings.version() && now < known.until()) return known;
        Resource resource = key.resource();
        List<Endpoint> sorted = new ArrayList<>(reach.receivers());
        Comparator<Endpoint> order = Comparator.comparingInt((Endpoint e) -> priority(settings, resource, e)).reversed();
        if (key.distribution() == Distribution.NEAREST) {
            order = order.thenComparingDouble(e -> distance(sender, e));
        }
        sorted.sort(order);
        List<List<Endpoint>> groups = new ArrayList<>();
        List<int[]> cursors = new ArrayList<>();
        List<int[]> dry = new ArrayList<>();
        int start = 0;
        for (int i = 1; i <= sorted.size(); i++) {
            if (i == sorted.size() || priority(settings, resource, sorted.get(i)) != priority(settings, resource, sorted.get(i - 1))) {
                groups.add(List.copyOf(sorted.subList(start, i)));
                cursors.add(new int[1]);
                dry.add(new int[1]);
                start = i;
            }
        }
        // A nearest order involving players goes stale as they move, so it is
        // sorted again every MOVING_ORDER_TICKS.
        boolean moving = key.distribution() == Distribution.NEAREST
            && (sender.player != null || sorted.stream().anyMatch(e -> e.player != null));
        Ordered ordered = new Ordered(groups, cursors, dry, reach.receivers(), settings.version(),
            moving ? now + MOVING_ORDER_TICKS : Long.MAX_VALUE);
        sender.ordered.put(key, ordered);
        return ordered;
    }

    /** The sender's priority for one receiver and resource. */
    private static int priority(PadSettings settings, Resource resource, Endpoint receiver) {
        Pad pad = receiver.pad();
        PadLink link = pad.link();
        return settings.priorityOf(resource, pad.id(), pad.listedId(),
            link == null ? null : link.channel(), pad.name());
    }

    private static double distance(Endpoint sender, Endpoint receiver) {
        // Pads in other levels sort last under a nearest order; squared distance keeps the order
        // without a square root.
        return receiver.level() != sender.level() ? Double.MAX_VALUE
            : receiver.at().pos().distSqr(sender.at().pos());
    }

    /**
     * One tier of receivers as the cable logic's target list, starting at the
     * tier's cursor. The dry count, when there is one, counts receivers walked
     * since anything last moved.
     */
    private static final class Targets extends AbstractList<CableNetwork.Target> {
        private final List<Endpoint> receivers;
        private final int[] cursor;
        private final int @Nullable [] dry;
        private final int start;
        private final Resource resource;
        private final SlotSet into;
        private final Distribution distribution;

        Targets(List<Endpoint> receivers, int[] cursor, int @Nullable [] dry, Resource resource, SlotSet into, Distribution distribution) {
            this.receivers = receivers;
            this.cursor = cursor;
            this.dry = dry;
            // The start is fixed when the tier is made; floorMod keeps a cursor left over from a
            // larger list inside this list's size. This needs a non-empty list, which targets()
            // ensures before building one.
            this.start = Math.floorMod(cursor[0], receivers.size());
            this.resource = resource;
            this.into = into;
            this.distribution = distribution;
        }

        /** The same tier again, starting from the cursor as it is now. */
        Targets again() { return new Targets(receivers, cursor, dry, resource, into, distribution); }

        /** Advances the tier's cursor by where its last walk ended. */
        void walked(int[] walked) {
            // The distribution decides how far the cursor moves, using where the walk started, how
            // many receivers it walked and how many took something.
            cursor[0] = distribution.next(start, walked[0], walked[1], receivers.size());
            if (dry != null) {
                // The dry count resets as soon as anything moves and otherwise grows by the
                // receivers walked, clamped so it does not overflow.
                dry[0] = walked[1] > 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, (long) dry[0] + walked[0]);
            }
        }

        /** Whether the tier counts as tried in full, so the next one may follow. */
        boolean triedAll(int walked) {
            // A tier without a dry count counts as tried after any walk. With one, it needs either
            // a full walk in one go or enough dry steps across walks, so a lower tier waits until
            // every receiver above has had a chance.
            return walked >= receivers.size() || dry == null || dry[0] >= receivers.size();
        }

        @Override
        public CableNetwork.Target get(int index) {
            // Index 0 is the receiver at the cursor, wrapping around the list.
            CableNetwork.Target target = receivers.get((start + index) % receivers.size()).target(resource);
            // The route's slot rule applies only when it limits the slots.
            return into.any() ? target : target.withInto(into);
        }

        @Override
        public int size() { return receivers.size(); }
    }

    /** Whether two endpoints are one machine, counting either half of a double chest. */
    private static boolean sameMachine(Endpoint sender, Endpoint receiver, BlockPos senderOther) {
        // A worn pad's machine is its player.
        if (sender.player != null || receiver.player != null) return sender.player == receiver.player;
        return receiver.level() == sender.level()
            && (receiver.at().pos().equals(sender.at().pos())
            || receiver.at().pos().equals(senderOther));
    }

    /**
     * The sender's cached reach for a resource and target, rebuilt when the
     * endpoints, the channels or its settings change.
     */
    private static Reach reach(Endpoint sender, PadLink link, Resource resource, @Nullable PadTarget to,
                             ChannelData channels) {
        int settings = sender.pad().settings().version();
        // The cached reach and its orders go stale together when the endpoints are regathered, a
        // channel changes, or this pad's settings change; all three are checked each call.
        if (sender.reachBuilt != builtVersion || sender.reachFor != channels.version() || sender.reachSettings != settings) {
            sender.reach.clear();
            sender.ordered.clear();
            sender.reachBuilt = builtVersion;
            sender.reachFor = channels.version();
            sender.reachSettings = settings;
        }
        // Reach is cached per resource and entry target, so a pad with several routes keeps one
        // reach for each.
        return sender.reach.computeIfAbsent(new ReachKey(resource, to), key -> findReach(sender, link, resource, to, channels));
    }

    private static Reach findReach(Endpoint sender, PadLink link, Resource resource, @Nullable PadTarget to,
                                 ChannelData channels) {
        PadSettings settings = sender.pad().settings();
        List<PadTarget> targets = new ArrayList<>();
        if (to != null) {
            // An entry's own target replaces the pad's default targets.
            targets.add(to);
        } else {
            if (settings.sendsToOwn(resource) && sender.player == null) {
                targets.add(PadTarget.network(link.channel()));
            }
            targets.addAll(settings.targets(resource));
        }
        // Whole-inventory targets are not sent to.
        targets.removeIf(channels::wholeInventory);
        // A single network or group target without skips can use the shared
        // receiver list directly.
        boolean skips = to == null && !settings.skippedTargets(resource).isEmpty();
        // Only a single target can reuse a shared list as it is; several targets or pad targets
        // need merging and filtering by the steps below.
        if (targets.size() == 1 && targets.getFirst().kind() != PadTarget.Kind.PAD && !skips) {
            PadTarget target = targets.getFirst();
            Channel network = channels.get(target.id());
            if (network == null) return Reach.NONE;
            // A refused send permission yields an empty reach flagged as refused, so the pad can
            // show NO_PERMISSION instead of NO_DESTINATION.
            if (!network.can(link.linkedBy(), ChannelPermission.SEND)) return new Reach(List.of(), true);
            Shared shared = shared(target, resource, channels);
            // The shared list fits unless receivers filter by source or, for
            // anything but energy, it holds the sender's own machine.
            if (!shared.choosy() && (resource == Resource.ENERGY || !holdsMachineOf(shared, sender))) {
                // Returning the shared cursor keeps every sender of this target on one round-robin
                // position.
                return new Reach(shared.receivers(), false, shared.cursor());
            }
        }
        boolean refusedSend = false;
        List<Endpoint> reached = new ArrayList<>();
        // Receivers are deduplicated by pad id, so a pad reached through more than one target is
        // counted once.
        Set<UUID> seen = new HashSet<>();
        for (PadTarget target : targets) {
            if (target.kind() == PadTarget.Kind.PAD) {
                for (Endpoint endpoint : receiversById.getOrDefault(target.id(), List.of())) {
                    var otherLink = endpoint.pad().link();
                    Channel network = otherLink == null ? null : channels.get(otherLink.channel());
                    // A pad with no channel, or one already reached, is passed over before the
                    // permission check, so it cannot flag a refusal.
                    if (network == null || seen.contains(endpoint.pad().id())) continue;
                    if (!network.can(link.linkedBy(), ChannelPermission.SEND)) {
                        refusedSend = true;
                        continue;
                    }
                    if (receives(endpoint, resource, channels)) {
                        seen.add(endpoint.pad().id());
                        reached.add(endpoint);
                    }
                }
                continue;
            }
            Channel network = channels.get(target.id());
            if (network == null) continue;
            if (!network.can(link.linkedBy(), ChannelPermission.SEND)) {
                refusedSend = true;
                continue;
            }
            for (Endpoint endpoint : shared(target, resource, channels).receivers()) {
                // Network targets reuse the shared receiver list; only ids not yet seen are added.
                if (seen.add(endpoint.pad().id())) reached.add(endpoint);
            }
        }
        Pad from = sender.pad();
        BlockPos otherHalf = otherHalf(sender);
        // Per-receiver rules last; the result is interned so equal lists share a cursor.
        List<Endpoint> result = new ArrayList<>(reached.size());
        for (Endpoint endpoint : reached) {
            Pad pad = endpoint.pad();
            var receiverLink = pad.link();
            // A sender never sends to itself, to a pad on the same machine (either half of a
            // double chest), or to an unlinked pad.
            if (pad == from || sameMachine(sender, endpoint, otherHalf)
                || receiverLink == null) continue;
            if (!pad.settings().accepts(resource, from.listedId(), link.channel(), from.name())) continue;
            // A send without an entry target honors the sender's skip list.
            if (to == null && settings.skips(resource, pad.listedId(), receiverLink.channel(), pad.name())) continue;
            result.add(endpoint);
        }
        // Interning the filtered list makes senders with equal reach share one list instance and
        // one cursor; the energy grouping relies on that identity.
        Shared shared = intern(List.copyOf(result), channels);
        return new Reach(shared.receivers(), refusedSend, shared.cursor());
    }

    /** Whether the shared receivers include the sender's own machine. */
    private static boolean holdsMachineOf(Shared shared, Endpoint sender) {
        if (sender.player != null) {
            return shared.receivers().stream().anyMatch(e -> e.player == sender.player);
        }
        BlockPos at = sender.at().pos();
        BlockPos otherHalf = otherHalf(sender);
        return shared.machines().contains(GlobalPos.of(sender.level().dimension(), at))
            // Either half of a double chest stands for the machine.
            || !otherHalf.equals(at) && shared.machines().contains(GlobalPos.of(sender.level().dimension(), otherHalf));
    }

    /** One shared list per distinct receiver content. */
    private static Shared intern(List<Endpoint> receivers, ChannelData channels) {
        freshShared(channels);
        // Interned groups carry no machines and are never choosy, since filtering already happened
        // in findReach.
        return INTERNED.computeIfAbsent(receivers, r -> new Shared(r, false, new int[1], Set.of()));
    }

    /** Whether a pad's settings and network accept this resource. */
    private static boolean receives(Endpoint endpoint, Resource resource, ChannelData channels) {
        PadLink link = endpoint.pad().link();
        Channel network = link == null ? null : channels.get(link.channel());
        return network != null
            && endpoint.pad().settings().receives(resource)
            && network.can(link.linkedBy(), ChannelPermission.RECEIVE);
    }

    /** The receivers a network target reaches for a resource, shared by every sender. */
    private static Shared shared(PadTarget target, Resource resource, ChannelData channels) {
        freshShared(channels);
        String group = target.kind() == PadTarget.Kind.GROUP ? target.name() : null;
        // The shared list is built once per network, group and resource until freshShared clears
        // it; a group target keeps only receivers whose pad name equals the group name.
        return SHARED.computeIfAbsent(new ShareKey(target.id(), group, resource), key -> {
            List<Endpoint> receivers = new ArrayList<>();
            Set<GlobalPos> machines = new HashSet<>();
            boolean choosy = false;
            for (Endpoint endpoint : WirelessNetwork.receivers.getOrDefault(key.network(), List.of())) {
                if (group != null && !endpoint.pad().name().equals(group)) continue;
                if (!receives(endpoint, resource, channels)) continue;
                receivers.add(endpoint);
                if (endpoint.player == null) {
                    machines.add(GlobalPos.of(endpoint.level().dimension(), endpoint.at().pos()));
                }
                PadSettings settings = endpoint.pad().settings();
                // A receiver with its own source or skipped-source rules makes the list choosy,
                // because what it accepts depends on the sender and a shared list cannot reflect
                // that.
                choosy |= !settings.sources(resource).isEmpty() || !settings.skippedSources(resource).isEmpty();
            }
            return new Shared(List.copyOf(receivers), choosy, new int[1], machines);
        });
    }

    /** Drops everything shared if the endpoints or the channels changed since it was built. */
    private static void freshShared(ChannelData channels) {
        // Both caches hang off the gathered endpoints and channel data, so either changing drops
        // both maps together.
        if (sharedBuilt != builtVersion || sharedFor != channels.version()) {
            SHARED.clear();
            INTERNED.clear();
            sharedBuilt = builtVersion;
            sharedFor = channels.version();
        }
    }

    /**
     * Splits an amount evenly over capacities, smallest first: what a small
     * one cannot take goes to the rest.
     */
    public static int[] evenShares(int amount, int[] capacities) {
        long[] order = new long[capacities.length];
        for (int i = 0; i < capacities.length; i++) {
            // Packing capacity in the high bits and index in the low bits lets one primitive sort
            // order by capacity, smallest first, with ties broken by index; negative capacities
            // count as 0.
            order[i] = (long) Math.max(0, capacities[i]) << 32 | i;
        }
        java.util.Arrays.sort(order);
        int[] shares = new int[capacities.length];
        // A negative amount shares out nothing; every share is then 0.
        int left = Math.max(0, amount);
        for (int i = 0; i < order.length; i++) {
            // The low 32 bits of each packed long are the original index; casting to int recovers
            // it after the sort.
            int index = (int) order[i];
            int remaining = order.length - i;
            // Each receiver gets at most an even share of what is left, so what a small one cannot
            // take flows to the larger ones after it. Example: 100 over capacities {10, 50, 50}
            // gives 10, then ceil(90/2)=45, then 45.
            shares[index] = Math.min(Math.max(0, capacities[index]), Math.ceilDiv(left, remaining));
            left -= shares[index];
        }
        return shares;
    }

    /**
     * Shares energy from every energy-sending pad, with the senders that reach
     * the same receiver list handled as one group.
     */
    private static void sendEnergy(ChannelData channels) {
        if (energySenders.isEmpty()) return;
        // Groups are keyed by list identity. Reach lists are interned or shared, so senders with
        // the same receiver content hold the same list instance and land in one group.
        Map<List<Endpoint>, List<Endpoint>> nets = new IdentityHashMap<>();
        for (Endpoint pad : energySenders) {
            // Pads whose chunk is not ticking are left out without a status change.
            if (!ChunkSafe.ticking(pad.level(), pad.at().pos())) continue;
            long now = pad.level().getGameTime();
            PadLink link = pad.pad().link();
            if (link == null || channels.get(link.channel()) == null) {
                pad.pad().operated(Resource.ENERGY, now, PadStatus.NO_CHANNEL);
                continue;
            }
            if (!channels.get(link.channel()).can(link.linkedBy(), ChannelPermission.LINK)) {
                pad.pad().operated(Resource.ENERGY, now, PadStatus.NO_PERMISSION);
                continue;
            }
            if (!pad.pad().settings().of(Resource.ENERGY).active(pad.level())) continue;
            Reach reach = reach(pad, link, Resource.ENERGY, null, channels);
            List<Endpoint> receivers = reach.receivers();
            if (receivers.isEmpty()) {
                pad.pad().operated(Resource.ENERGY, now,
                    reach.refusedSend() ? PadStatus.NO_PERMISSION : PadStatus.NO_DESTINATION);
                continue;
            }
            nets.computeIfAbsent(receivers, net -> new ArrayList<>()).add(pad);
        }
        nets.forEach((receivers, pads) -> {
            // One failing group must not stop the others; its failure is
            // logged at most every ten seconds.
            long startNanos = System.nanoTime();
            try {
                shareEnergy(pads, receivers);
            } catch (RuntimeException e) {
                long now = System.currentTimeMillis();
                // Failures are logged at most once every ten seconds across all groups, by
                // wall-clock time.
                if (now - energyFailureLogged > 10_000L) {
                    energyFailureLogged = now;
                    LOGGER.error("Sending energy between Network Pads failed for one group; the others go on", e);
                }
            }
            // The group's time is split evenly over its senders.
            long share = (System.nanoTime() - startNanos) / pads.size();
            for (Endpoint pad : pads) {
                var link = pad.pad().link();
                if (link != null) usageOf(link.channel()).tickNanos += share;
            }
        });
    }

    /**
     * One group's energy: pure senders feed first, then senders that also
     * receive energy feed only the receivers that do not send it.
     */
    private static void shareEnergy(List<Endpoint> senders, List<Endpoint> receivers) {
        List<Endpoint> pure = new ArrayList<>(senders.size());
        List<Endpoint> takers = new ArrayList<>(0);
        for (Endpoint sender : senders) {
            (sender.pad().settings().receives(Resource.ENERGY) ? takers : pure).add(sender);
        }
        // Pure senders feed first, so energy from a pad that only gives is spent before that of
        // pads that could also take it.
        if (!pure.isEmpty()) feed(pure, receivers, false);
        if (!takers.isEmpty()) feed(takers, receivers, true);
    }

    private static void feed(List<Endpoint> senders, List<Endpoint> all, boolean takersOnly) {
        int sources = senders.size();
        int targets = all.size();
        // What the senders offer, simulated before any energy moves.
        IEnergyStorage[] handles = new IEnergyStorage[sources];
        int[] offers = new int[sources];
        long supply = 0;
        long perMachine = 0;
        for (int i = 0; i < sources; i++) {
            Endpoint sender = senders.get(i);
            long now = sender.level().getGameTime();
            IEnergyStorage storage = sender.giving(now);
            // Each sender offers up to one batch per receiver.
            long batch = sender.pad().settings().of(Resource.ENERGY).amount(Pad.LIMITS);
            // The offer is simulated, up to one batch per receiver in the group. Example: batch
            // 1000 and 3 receivers asks the storage for at most 3000.
            offers[i] = storage == null ? 0
                : Math.max(0, storage.extractEnergy((int) Math.min(batch * targets, Integer.MAX_VALUE), true));
            handles[i] = storage;
            supply += offers[i];
            // perMachine sums the batches only of senders that actually have energy, so an empty
            // sender does not raise the receivers' caps.
            if (offers[i] > 0) perMachine += batch;
            if (offers[i] <= 0) {
                sender.pad().operated(Resource.ENERGY, now,
                    storage == null && !sender.handlesEnergy() ? PadStatus.UNAVAILABLE : PadStatus.WAITING);
            }
        }
        // With nothing on offer, receivers are not even looked at, so none of them is marked full.
        if (supply <= 0) return;
        // The first sender's turn decides which receiver is looked at first.
        int turn = senders.getFirst().pad().nextTurn(Resource.ENERGY);
        IEnergyStorage[] to = new IEnergyStorage[targets];
        Endpoint[] toEndpoints = new Endpoint[targets];
        int[] capacities = new int[targets];
        int count = 0;
        for (int i = 0; i < targets; i++) {
            Endpoint target = all.get(Math.floorMod(turn + i, targets));
            long now = target.level().getGameTime();
            // In the taker pass, a receiver that also sends energy is skipped, so two pads that
            // both send and receive do not move energy back and forth.
            if (takersOnly && target.pad().settings().sends(Resource.ENERGY)) continue;
            if (now < target.fullUntil || !target.active()
                || !ChunkSafe.ticking(target.level(), target.at().pos())) continue;
            if (!target.pad().settings().of(Resource.ENERGY).active(target.level())) continue;
            IEnergyStorage sink = target.taking(now);
            int room = sink == null ? 0 : sink.receiveEnergy(Integer.MAX_VALUE, true);
            // A worn pad takes no more than the pad's allowance for this tick.
            if (target.player != null) room = (int) Math.min(room, target.pad().allowance(Resource.ENERGY, now));
            if (room <= 0) {
                // A receiver with no room is skipped for FULL_WAIT ticks, sparing a capability
                // lookup on every tick.
                target.fullUntil = now + FULL_WAIT;
                continue;
            }
            // A receiver takes at most one batch from each sender that has energy.
            to[count] = sink;
            toEndpoints[count] = target;
            // A receiver is capped at one batch per sender that offered energy. Example: two
            // senders with batch 1000 and room 5000 cap this receiver at 2000.
            capacities[count] = (int) Math.min(room, perMachine);
            count++;
        }
        long[] given = new long[sources];
        if (count > 0) {
            // evenShares and shareOut must see the same prefix of capacities; the copy trims the
            // unused tail when some receivers were skipped.
            int[] shares = evenShares((int) Math.min(supply, Integer.MAX_VALUE), count == targets ? capacities : java.util.Arrays.copyOf(capacities, count));
            long[] receivedByTarget = shareOut(shares, count == targets ? capacities : java.util.Arrays.copyOf(capacities, count), to, handles, offers, given);
            // Each receiver is credited with what it took.
            for (int i = 0; i < count; i++) {
                if (receivedByTarget[i] > 0) {
                    toEndpoints[i].pad().received(Resource.ENERGY, null, receivedByTarget[i], toEndpoints[i].level().getGameTime());
                }
            }
        }
        for (int i = 0; i < sources; i++) {
            Endpoint sender = senders.get(i);
            // A sender that offered or moved anything reads SENDING only when
            // energy actually left it.
            if (offers[i] > 0 || given[i] > 0) {
                sender.pad().operated(Resource.ENERGY, sender.level().getGameTime(),
                    given[i] > 0 ? PadStatus.SENDING : PadStatus.WAITING);
            }
            logMoved(sender, Resource.ENERGY, given[i]);
        }
    }

    /**
     * Gives each receiver its share, then offers what is left to each receiver
     * up to its cap. Returns what each receiver took.
     */
    public static long[] shareOut(int[] shares, int[] caps, IEnergyStorage[] to, IEnergyStorage[] handles, int[] offers, long[] given) {
        long[] received = new long[shares.length];
        long remaining = 0;
        // Negative offers are counted as nothing, so remaining is the total the sources can still
        // give.
        for (int o : offers) remaining += Math.max(0, o);
        int[] src = {0};
        // First pass: each receiver is offered its even share, in the order the shares were
        // computed for.
        for (int i = 0; i < shares.length && remaining > 0; i++) {
            received[i] = give(shares[i], to[i], handles, offers, given, src);
            remaining -= received[i];
        }
        // Second pass: whatever the sources still hold is offered again to receivers with room
        // left under their cap, so supply that a share could not place is not wasted.
        for (int i = 0; i < shares.length && remaining > 0; i++) {
            // Caps are the per-receiver limits used for evenShares; room here is what the first
            // pass left unused of that cap.
            long room = caps[i] - received[i];
            if (room <= 0) continue;
            long more = give((int) Math.min(Math.min(remaining, room), Integer.MAX_VALUE),
                to[i], handles, offers, given, src);
            received[i] += more;
            remaining -= more;
        }
        return received;
    }

    /**
     * Moves up to an amount into a sink from the sources in turn, starting at
     * the shared source index, and returns what the sink took.
     */
    private static long give(int amount, IEnergyStorage sink, IEnergyStorage[] handles, int[] offers, long[] given, int[] src) {
        // The sink is asked first by simulation, so need never exceeds what it says it can take; a
        // sink reporting no room makes the whole call return 0 without touching any source.
        int need = Math.min(amount, sink.receiveEnergy(amount, true));
        long received = 0;
        // src is shared across every call in one shareOut, so a source drained for one receiver is
        // not revisited for the next; sources are used in order until each runs dry.
        while (need > 0 && src[0] < handles.length) {
            int i = src[0];
            if (offers[i] <= 0 || handles[i] == null) { src[0]++; continue; }
            int allowed = Math.min(need, offers[i]);
            int taken = handles[i].extractEnergy(allowed, false);
            if (taken <= 0) {
                // A source that gives nothing for more than one unit leaves the round.
                if (allowed <= 1) break;
                // A larger request that yields nothing marks the source as empty for the rest of
                // the share-out, so it is not asked again.
                offers[i] = 0;
                continue;
            }
            int accepted = sink.receiveEnergy(taken, false);
            // What the sink did not take goes back to the source.
            if (accepted < taken) handles[i].receiveEnergy(taken - accepted, false);
            offers[i] -= accepted;
            given[i] += accepted;
            received += accepted;
            need -= accepted;
            if (accepted >= taken) continue; // all taken; ask again
            break;                           // the sink took less, so it is full
        }
        return received;
    }

    /**
     * The face a transfer takes from: its own giving face, else the pad's face,
     * else any face that gives, else the pad's face.
     */
    static Direction takeFace(Level level, PadPos pad, Resource resource, ResourceTransfer<?> transfer) {
        Direction found = transfer.givingFace(level, pad.pos());
        if (found != null) return found;
        if (transfer.gives(level, pad.pos(), pad.face())) return pad.face();
        for (Direction side : Direction.values()) {
            if (side != pad.face() && transfer.gives(level, pad.pos(), side)) return side;
        }
        return pad.face();
    }

    /** The other half of a double chest, or the pad's own position otherwise. */
    private static BlockPos otherHalf(Endpoint pad) {
        BlockPos at = pad.at().pos();
        // A worn pad reports its player's position as its own with no other half.
        if (pad.player != null) return at; // a worn pad has no other half
        BlockState state = pad.level().getBlockState(at);
        // A chest without the type property counts as single.
        if (state.getBlock() instanceof ChestBlock && state.getOptionalValue(ChestBlock.TYPE).orElse(ChestType.SINGLE) != ChestType.SINGLE) {
            return at.relative(ChestBlock.getConnectedDirection(state));
        }
        return at;
    }

    /** Whether any side of a host connects to a transfer of a resource at all. */
    static boolean handles(Level level, PadPos host, Resource resource) {
        // A pad that is not ticking is assumed to handle it, so nothing is looked up there.
        if (level instanceof ServerLevel server && !ChunkSafe.ticking(server, host.pos())) return true;
        for (var transfer : TRANSFERS.getOrDefault(resource, List.of())) {
            for (var side : Direction.values()) {
                if (transfer.canConnect(level, host.pos(), side)) return true;
            }
        }
        return false;
    }

    /** The send status a pad shows for a resource. */
    public static PadStatus sendStatus(Level level, PadPos at, Pad pad, Resource resource, ChannelData channels) {
        if (!pad.settings().sends(resource)) return PadStatus.IDLE;
        PadLink link = pad.link();
        if (link == null || channels.get(link.channel()) == null) return PadStatus.NO_CHANNEL;
        if (!pad.settings().of(resource).active(level)) return PadStatus.OFF_SCHEDULE;
        // Personal pads skip the host check, since they have no block to look at.
        return !pad.personal() && !handles(level, at, resource) ? PadStatus.UNAVAILABLE : pad.sendStatus(resource);
    }

    /** The receiving counterpart of {@link #sendStatus}. */
    public static PadStatus receiveStatus(Level level, PadPos at, Pad pad, Resource resource, ChannelData channels) {
        if (!pad.settings().receives(resource)) return PadStatus.IDLE;
        PadLink link = pad.link();
        Channel network = link == null ? null : channels.get(link.channel());
        if (network == null) return PadStatus.NO_CHANNEL;
        if (!network.can(link.linkedBy(), ChannelPermission.RECEIVE)) return PadStatus.NO_PERMISSION;
        if (!pad.personal() && !handles(level, at, resource)) return PadStatus.UNAVAILABLE;
        if (!pad.settings().of(resource).active(level)) return PadStatus.OFF_SCHEDULE;
        long last = pad.lastReceived(resource);
        // Long.MIN_VALUE marks a pad that has never received.
        return last != Long.MIN_VALUE && level.getGameTime() - last <= RECEIVING_TICKS
            ? PadStatus.RECEIVING : PadStatus.WAITING;
    }
}
