// Stand-in for Minecraft's ServerChunkCache: only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.ticks.LevelTicks;

import org.jetbrains.annotations.Nullable;

/** The chunks of a server level; a loaded chunk ticks unless the host marked it as a border chunk. */
public class ServerChunkCache extends ChunkSource {
    private final ServerLevel serverLevel;
    private final LongOpenHashSet notTicking = new LongOpenHashSet();
    private final Set<BlockPos> changed = new LinkedHashSet<>();

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.serverLevel = level;
    }

    @Override
    public ServerLevel getLevel() {
        return serverLevel;
    }

    /** Whether the chunk (packed position) is loaded and ticking. */
    public boolean isPositionTicking(long chunkPos) {
        return hasChunk(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos)) && !notTicking.contains(chunkPos);
    }

    /** A block changed in a way clients must hear of; sent by {@link #broadcastChanges}. */
    public void blockChanged(BlockPos pos) {
        // Minecraft marks the change on the chunk's holder for packets to nearby players; here the
        // position is only collected.
        changed.add(pos.immutable());
    }

    /** Hands the changed blocks of this tick to the server's client sync. */
    public void broadcastChanges() {
        if (changed.isEmpty()) {
            return;
        }
        List<BlockPos> positions = new ArrayList<>(changed);
        changed.clear();
        for (BlockPos pos : positions) {
            serverLevel.getServer().blockUpdateListener().accept(serverLevel, pos);
        }
    }

    @Override
    @Nullable
    protected Object keep(LevelChunk chunk) {
        return serverLevel.getBlockTicks().removeChunk(chunk.getPos(), serverLevel.getGameTime());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void restore(LevelChunk chunk, @Nullable Object kept) {
        if (kept != null) {
            serverLevel.getBlockTicks().restore((List<LevelTicks.Scheduled<Block>>) kept, serverLevel.getGameTime());
        }
    }
}
