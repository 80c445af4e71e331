// Stand-in for Minecraft's ServerLevel: only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.ticks.LevelTicks;
import net.neoforged.neoforge.capabilities.ICapabilityInvalidationListener;

import org.jetbrains.annotations.Nullable;

/** A dimension on the server: scheduled block ticks, saved data, capability listeners, ticking. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final DimensionDataStorage dataStorage;
    private final Map<BlockPos, Set<ICapabilityInvalidationListener>> capabilityListeners = new HashMap<>();

    /** The overworld spans y -64 to 319, the nether and the end y 0 to 255. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false, dimension == OVERWORLD ? -64 : 0,
                dimension == OVERWORLD ? 384 : 256);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public LevelTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    @Override
    public boolean shouldTickBlocksAt(long chunkPos) {
        return chunkSource.isPositionTicking(chunkPos);
    }

    @Override
    public boolean mayInteract(Player player, BlockPos pos) {
        return !server.isUnderSpawnProtection(this, pos, player);
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        chunkSource.blockChanged(pos);
    }

    // ---- entities and players

    @Nullable
    public Entity getEntity(UUID id) {
        return entityByUuid(id);
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public void removePlayerImmediately(ServerPlayer player) {
        removeEntity(player);
    }

    // ---- capability listeners (NeoForge)

    /** The listener hears of capability changes at the position until its onInvalidate answers false (held strongly). */
    public void registerCapabilityListener(BlockPos pos, ICapabilityInvalidationListener listener) {
        // NeoForge holds these listeners weakly, so an unreachable one is dropped there; in this
        // stub it stays in the map.
        capabilityListeners.computeIfAbsent(pos.immutable(), key -> new LinkedHashSet<>())
                .add(listener);
    }

    @Override
    public void invalidateCapabilities(BlockPos pos) {
        Set<ICapabilityInvalidationListener> listeners = capabilityListeners.get(pos);
        if (listeners == null) {
            return;
        }
        for (ICapabilityInvalidationListener listener : new ArrayList<>(listeners)) {
            if (!listener.onInvalidate()) {
                listeners.remove(listener);
            }
        }
        if (listeners.isEmpty() && capabilityListeners.get(pos) == listeners) {
            capabilityListeners.remove(pos);
        }
    }

    @Override
    public void invalidateCapabilities(ChunkPos pos) {
        for (BlockPos at : new ArrayList<>(capabilityListeners.keySet())) {
            if (ChunkPos.asLong(at) == pos.toLong()) {
                invalidateCapabilities(at);
            }
        }
    }

    // ---- forced chunks

    /** Ticks between a chunk losing its last forced ticket and its unloading. */
    private static final int RELEASED_CHUNK_DELAY = 2;
    private final it.unimi.dsi.fastutil.longs.LongOpenHashSet forcedChunks = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    private final it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap releasedChunks = new it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap();

    /**
     * Keeps a chunk loaded (loading it now), or lets it go: a chunk let go unloads a couple of
     * ticks later unless it is forced again. Returns whether the forced set changed.
     */
    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = ChunkPos.asLong(x, z);
        if (forced) {
            releasedChunks.remove(key);
            boolean added = forcedChunks.add(key);
            getChunk(x, z);
            return added;
        }
        boolean removed = forcedChunks.remove(key);
        if (removed) {
            releasedChunks.put(key, gameTime);
        }
        return removed;
    }

    private void unloadReleasedChunks() {
        if (releasedChunks.isEmpty()) {
            return;
        }
        for (long key : releasedChunks.keySet().toLongArray()) {
            if (gameTime - releasedChunks.get(key) >= RELEASED_CHUNK_DELAY) {
                releasedChunks.remove(key);
                chunkSource.unload(ChunkPos.getX(key), ChunkPos.getZ(key));
            }
        }
    }

    // ---- ticking

    /** One tick: time advances, due block ticks run, then entities, then block entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        // Day time advances every tick here, with no check of the daylight-cycle game rule as
        // Minecraft makes.
        dayTime++;
        // No fluid ticks, random block ticks or weather run here, unlike Minecraft's level tick.
        blockTicks.tick(gameTime, chunkSource::isPositionTicking, this::tickBlock);
        tickEntities();
        tickBlockEntities();
        removeRemovedEntities();
        chunkSource.broadcastChanges();
        unloadReleasedChunks();
    }

    private void tickBlock(BlockPos pos, Block block) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) {
            state.tick(this, pos, random);
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
