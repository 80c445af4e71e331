// Stand-in for Minecraft's ChunkSource: only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The chunks of a level. A chunk is loaded when first reached (empty, or as it was when it
 * unloaded); the host can unload one, which keeps its data for the next load.
 */
public abstract class ChunkSource {
    protected final Level level;
    private final Long2ObjectLinkedOpenHashMap<LevelChunk> loaded = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectOpenHashMap<Stored> unloaded = new Long2ObjectOpenHashMap<>();

    private record Stored(LevelChunk.Saved chunk, @Nullable Object kept) {
    }

    protected ChunkSource(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** The chunk if it is loaded, else null; never loads. */
    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(ChunkPos.asLong(x, z));
    }

    /** The chunk, loading it first when {@code load} is set; null if it is not loaded and may not load. */
    @Nullable
    public LevelChunk getChunk(int x, int z, boolean load) {
        LevelChunk chunk = getChunkNow(x, z);
        return chunk != null || !load ? chunk : load(x, z);
    }

    public boolean hasChunk(int x, int z) {
        return loaded.containsKey(ChunkPos.asLong(x, z));
    }

    /** The loaded chunks, in load order. */
    public List<LevelChunk> loadedChunks() {
        return new ArrayList<>(loaded.values());
    }

    private LevelChunk load(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        // A chunk never seen before starts as all air here; Minecraft generates terrain for it.
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(x, z));
        Stored stored = unloaded.remove(key);
        loaded.put(key, chunk);
        if (stored != null) {
            chunk.restore(stored.chunk(), level.registryAccess());
            restore(chunk, stored.kept());
        }
        chunk.setLoaded(true);
        // Block entities of a loaded chunk hear onLoad before their first tick.
        level.addFreshBlockEntities(chunk.getBlockEntities().values());
        level.invalidateCapabilities(chunk.getPos());
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, stored == null));
        return chunk;
    }

    /** Unloads a loaded chunk (host side); it keeps its data for when it is reached again. */
    public boolean unload(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = loaded.get(key);
        if (chunk == null) {
            return false;
        }
        chunk.setLoaded(false);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
        unloaded.put(key, new Stored(chunk.save(level.registryAccess()), keep(chunk)));
        loaded.remove(key);
        chunk.clearAllBlockEntities();
        level.invalidateCapabilities(chunk.getPos());
        return true;
    }

    /** What the level keeps aside for an unloading chunk besides its blocks (scheduled ticks). */
    @Nullable
    protected Object keep(LevelChunk chunk) {
        return null;
    }

    /** Puts back what {@link #keep} kept when the chunk loads again. */
    protected void restore(LevelChunk chunk, @Nullable Object kept) {
    }
}
