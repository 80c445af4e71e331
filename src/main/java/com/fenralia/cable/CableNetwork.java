/*
 * Keeps, per dimension and per resource, a map from each packed cable position to the Network that
 * cable belongs to. networkAt returns the cached network when it is valid, and otherwise walks the
 * cables breadth-first from the origin and maps every collected cable to the new network. changed
 * and neighbourChanged invalidate networks: forget marks a network invalid and removes its
 * entries, so the next networkAt rebuilds it, while changes that leave cables and targets intact
 * only bump version. All state is static and server-side, and is dropped when a level unloads or
 * the server stops.
 */
package com.fenralia.cable;

import com.fenralia.util.ChunkSafe;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/// Caches, per dimension and resource, the connected cable networks and the targets
/// around their rim. A network is rebuilt by walking the cables the next time it is
/// asked for after a change near it invalidated it.
public final class CableNetwork {
    /// Upper bound on the cables a single walk collects; larger networks are truncated.
    public static final int MAX_CABLES = 65536;
    /// Truncated networks per dimension, invalidated whenever a change touches any of their cables.
    private static final Map<ResourceKey<Level>, Set<Network>> TRUNCATED = new HashMap<>();
    /**
     * Dimension, then resource, then packed BlockPos.asLong of a cable, to the network holding
     * that cable; a position with no entry has not been walked since it was last invalidated.
     */
    private static final Map<ResourceKey<Level>, Map<Resource, Long2ObjectMap<Network>>> NETWORKS = new HashMap<>();

    private CableNetwork() {
    }

    /**
     * Filled only by walk and never changed after it returns, apart from valid and version; once
     * valid is cleared it is never set again, so a holder of a stale reference can see that it
     * must ask networkAt again.
     */
    public static final class Network {
        private final LongOpenHashSet cables = new LongOpenHashSet();
        private final List<Target> targets = new ArrayList<>();
        private boolean valid = true;
        private boolean truncated;
        /**
         * Bumped by neighbourChanged and prioritiesChanged so callers can notice setting changes
         * without a rebuild; a rebuilt network starts again at 0.
         */
        private int version;

        public boolean valid() {
            return valid;
        }

        public int version() {
            return version;
        }

        public List<Target> targets() {
            return Collections.unmodifiableList(targets);
        }

        public int size() {
            return cables.size();
        }

        /// Whether the position is one of the cables or directly next to one.
        private boolean touches(long pos) {
            if (cables.contains(pos)) {
                return true;
            }
            // Checks the six face neighbours through packed offsets, so a change at a block
            // adjoining the network also counts as touching it.
            for (Direction side : Direction.values()) {
                if (cables.contains(BlockPos.offset(pos, side))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Linear scan; face is the target's own face toward the cable, the opposite of the cable's
         * side, matching how walk records targets.
         */
        private boolean reaches(BlockPos pos, Direction face) {
            for (Target target : targets) {
                if (target.face() == face && target.pos().equals(pos)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * walk builds targets through the three-argument constructor, leaving level, received and
     * inventory null, into ANY and anySide false.
     */
    public record Target(@Nullable Level level, BlockPos pos, Direction face, SideSettings settings,
            @Nullable ResourceTransfer.Arrivals received, SlotSet into, boolean anySide,
            @Nullable PlayerInventory.Place inventory) {
        public Target(BlockPos pos, Direction face, SideSettings settings) {
            this(null, pos, face, settings, null, SlotSet.ANY, false, null);
        }

        /**
         * Copy with only the slot set replaced; every other component is carried over as is.
         */
        public Target withInto(SlotSet slots) {
            return new Target(level, pos, face, settings, received, slots, anySide, inventory);
        }

        @Nullable
        public Level level() {
            return level;
        }

        @Nullable
        public ResourceTransfer.Arrivals received() {
            return received;
        }

        @Nullable
        public PlayerInventory.Place inventory() {
            return inventory;
        }
    }

    /// Invalidates every network on or next to the position.
    static void changed(Level level, BlockPos pos) {
        // Networks are only ever cached on the server, so a client level has nothing to
        // invalidate.
        if (level.isClientSide) {
            return;
        }
        Map<Resource, Long2ObjectMap<Network>> byResource = NETWORKS.get(level.dimension());
        if (byResource == null) {
            return;
        }
        long at = pos.asLong();
        Set<Network> truncated = TRUNCATED.get(level.dimension());
        // The set is scanned directly, so a truncated network is found even at positions the map
        // now assigns to a different network walked later.
        if (truncated != null) {
            Iterator<Network> iterator = truncated.iterator();
            while (iterator.hasNext()) {
                Network network = iterator.next();
                if (network.touches(at)) {
                    // Removed from the set before forgetting, so the set keeps holding only
                    // truncated networks that are still valid.
                    iterator.remove();
                    for (Long2ObjectMap<Network> networks : byResource.values()) {
                        forget(networks, network);
                    }
                }
            }
        }
        // Forgets any network at the position or one of its six neighbours, in every resource map.
        // Example: placing a cable at (1,64,0) beside a network cable at (0,64,0) drops that
        // network through the neighbour, and the next networkAt walk takes in the new cable.
        for (Long2ObjectMap<Network> networks : byResource.values()) {
            drop(networks, at);
            for (Direction side : Direction.values()) {
                drop(networks, BlockPos.offset(at, side));
            }
        }
    }

    private static void drop(Long2ObjectMap<Network> networks, long pos) {
        Network network = networks.get(pos);
        if (network != null) {
            forget(networks, network);
        }
    }

    /**
     * Clearing valid lets holders of the reference see the change; remove(key, value) only removes
     * entries still mapped to this network, so positions already re-walked into another network
     * keep their mapping.
     */
    private static void forget(Long2ObjectMap<Network> networks, Network network) {
        network.valid = false;
        LongIterator iterator = network.cables.iterator();
        while (iterator.hasNext()) {
            networks.remove(iterator.nextLong(), network);
        }
    }

    /// Invalidates the cable's networks if a connected side now faces a block that is not
    /// yet one of their targets; otherwise only bumps their version.
    static void neighbourChanged(Level level, BlockPos pos, BlockState state) {
        // state is the cable's own state at pos, whose connection properties decide which sides
        // are checked.
        Map<Resource, Long2ObjectMap<Network>> byResource = level.isClientSide ? null : NETWORKS.get(level.dimension());
        if (byResource == null) {
            return;
        }
        for (Long2ObjectMap<Network> networks : byResource.values()) {
            Network network = networks.get(pos.asLong());
            if (network != null && network.valid) {
                for (Direction side : Direction.values()) {
                    // Only CONNECTED sides are checked; a null state from ChunkSafe is skipped
                    // like a side that is not connected.
                    BlockState next = state.getValue(CableBlock.connection(side)) == CableBlock.Connection.CONNECTED
                            ? ChunkSafe.state(level, pos.relative(side)) : null;
                    // A non-cable block on a connected side that is not yet a target on the facing
                    // side means the targets are out of date; changed drops the networks at pos in
                    // every resource map, so returning at once leaves nothing more to do.
                    if (next != null && !(next.getBlock() instanceof CableBlock)
                            && !network.reaches(pos.relative(side), side.getOpposite())) {
                        changed(level, pos);
                        return;
                    }
                }
                // No new target found, so the cables and targets stay; only the version moves to
                // signal a neighbour change.
                network.version++;
            }
        }
    }

    /**
     * Touches only the network for this one resource at the position, and never rebuilds it; on a
     * client, or with nothing cached, nothing happens.
     */
    public static void prioritiesChanged(Level level, BlockPos pos, Resource resource) {
        Map<Resource, Long2ObjectMap<Network>> byResource = level.isClientSide ? null : NETWORKS.get(level.dimension());
        Network network = byResource != null && byResource.get(resource) != null
                ? byResource.get(resource).get(pos.asLong()) : null;
        if (network != null) {
            network.version++;
        }
    }

    /// The cached network through the cable, walking it anew if there is no valid one.
    static Network networkAt(Level level, BlockPos origin, Resource resource) {
        // Creates the per-dimension EnumMap and the per-resource map lazily on first request.
        Long2ObjectMap<Network> networks = NETWORKS.computeIfAbsent(level.dimension(),
                key -> new EnumMap<>(Resource.class))
                .computeIfAbsent(resource, key -> new Long2ObjectOpenHashMap<>());
        Network network = networks.get(origin.asLong());
        if (network != null && network.valid) {
            return network;
        }
        // Walking happens only here, so an invalid or missing entry costs one full walk of up to
        // MAX_CABLES cables.
        network = walk(level, origin, resource);
        // Recorded so changed can find it by scanning even after some of its positions are
        // remapped.
        if (network.truncated) {
            TRUNCATED.computeIfAbsent(level.dimension(), key -> new HashSet<>()).add(network);
        }
        // Maps every collected cable to the new network, overwriting any entry for those
        // positions; a walk that collected no cables caches nothing, so the next call walks again.
        LongIterator iterator = network.cables.iterator();
        while (iterator.hasNext()) {
            networks.put(iterator.nextLong(), network);
        }
        return network;
    }

    /// Breadth-first walk over connected cables carrying the resource in loaded chunks,
    /// collecting the non-cable blocks on connected sides as targets.
    private static Network walk(Level level, BlockPos origin, Resource resource) {
        Network network = new Network();
        LevelChunk chunk = chunkAt(level, origin);
        // Origin chunk not loaded: returns an empty valid network with no cables and no targets.
        if (chunk == null) {
            return network;
        }
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        // The origin is collected before its state is read; if it is not a cable carrying the
        // resource, the loop skips it and the result is a one-cable network with no targets.
        network.cables.add(origin.asLong());
        queue.enqueue(origin.asLong());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
        while (!queue.isEmpty()) {
            pos.set(queue.dequeueLong());
            chunk = chunkAt(level, pos, chunk);
            if (chunk == null) {
                continue;
            }
            BlockState state = chunk.getBlockState(pos);
            // Skips a position no longer holding a cable carrying the resource.
            if (!carries(state, resource)) {
                continue;
            }
            for (Direction side : Direction.values()) {
                // Sides in any other connection state, such as PULL, are neither followed nor
                // recorded as targets.
                if (state.getValue(CableBlock.connection(side)) == CableBlock.Connection.CONNECTED) {
                    neighbor.setWithOffset(pos, side);
                    LevelChunk around = chunkAt(level, neighbor, chunk);
                    // An unloaded neighbour is ignored, so the walk stops at unloaded chunks
                    // without loading them.
                    if (around != null) {
                        BlockState next = around.getBlockState(neighbor);
                        if (next.getBlock() instanceof CableBlock) {
                            // A cable that does not carry the resource is neither followed nor
                            // made a target; the contains check keeps each cable queued once.
                            if (carries(next, resource) && !network.cables.contains(neighbor.asLong())) {
                                // At MAX_CABLES, new cables are no longer added, but already
                                // queued ones are still processed, so their targets are still
                                // recorded while the network is flagged truncated.
                                if (network.cables.size() < MAX_CABLES) {
                                    network.cables.add(neighbor.asLong());
                                    queue.enqueue(neighbor.asLong());
                                } else {
                                    network.truncated = true;
                                }
                            }
                        } else if (chunk.getBlockEntity(pos) instanceof CableBlockEntity entity) {
                            // Example: a cable at (0,64,0) connected EAST to a block at (1,64,0)
                            // yields a target at (1,64,0) on face WEST.
                            network.targets.add(new Target(neighbor.immutable(), side.getOpposite(), entity.side(side)));
                        }
                    }
                }
            }
        }
        return network;
    }

    private static boolean carries(BlockState state, Resource resource) {
        return state.getBlock() instanceof CableBlock cable && cable.type().carries(resource);
    }

    /// The loaded chunk holding the position, reusing the known chunk when it is the same one.
    @Nullable
    private static LevelChunk chunkAt(Level level, BlockPos pos, @Nullable LevelChunk known) {
        // Converts block coordinates to chunk coordinates, for example x = -1 to chunk -1 and x =
        // 17 to chunk 1.
        int x = SectionPos.blockToSectionCoord(pos.getX());
        int z = SectionPos.blockToSectionCoord(pos.getZ());
        if (known != null && known.getPos().x == x && known.getPos().z == z) {
            return known;
        }
        // getChunkNow returns a chunk only if it is already loaded and never triggers loading.
        return level.getChunkSource().getChunkNow(x, z);
    }

    @Nullable
    private static LevelChunk chunkAt(Level level, BlockPos pos) {
        return chunkAt(level, pos, null);
    }

    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only server levels ever have entries, so only their dimension is cleared.
        if (event.getLevel() instanceof Level level && !level.isClientSide) {
            NETWORKS.remove(level.dimension());
            TRUNCATED.remove(level.dimension());
        }
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears every dimension so no level references outlive the server.
        NETWORKS.clear();
        TRUNCATED.clear();
    }
}
