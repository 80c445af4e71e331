package com.fenralia.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/** Chunk lookups that never load or generate a chunk. */
public final class ChunkSafe {

	/**
	 * Static lookups only, so the class is never instantiated.
	 */
	private ChunkSafe() {
	}

	/** The chunk holding the position if it is already loaded, else null. */
	public static @Nullable LevelChunk chunk(Level level, BlockPos pos) {
		// getChunkNow answers null instead of loading the chunk.
		return level.getChunkSource().getChunkNow(SectionPos.blockToSectionCoord(pos.getX()),
				SectionPos.blockToSectionCoord(pos.getZ()));
	}

	/** The block state at the position if its chunk is loaded, else null. */
	public static @Nullable BlockState state(Level level, BlockPos pos) {
		LevelChunk chunk = chunk(level, pos);
		// Callers must handle null for an unloaded chunk.
		return chunk == null ? null : chunk.getBlockState(pos);
	}

	/**
	 * Whether the chunk is loaded and ticking. Stricter than {@link Level#isLoaded}: a loaded chunk
	 * at the border does not tick. Client levels have no ticking state, so a loaded chunk counts.
	 */
	public static boolean ticking(Level level, BlockPos pos) {
		// The loaded check comes first, so the ticking check only runs for a loaded chunk.
		if (chunk(level, pos) == null) {
			return false;
		}
		// ChunkPos.asLong takes the block position's chunk.
		return !(level instanceof ServerLevel server)
				|| server.getChunkSource().isPositionTicking(ChunkPos.asLong(pos));
	}
}
