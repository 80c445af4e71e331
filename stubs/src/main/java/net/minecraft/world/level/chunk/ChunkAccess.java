// Stand-in for Minecraft's ChunkAccess: only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.attachment.AttachmentHolder;

import org.jetbrains.annotations.Nullable;

/** A chunk: a column of blocks with its block entities and data attachments. */
public abstract class ChunkAccess extends AttachmentHolder implements BlockGetter {
    protected final Level level;
    protected final ChunkPos chunkPos;

    protected ChunkAccess(Level level, ChunkPos chunkPos) {
        this.level = level;
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    /** The level the chunk belongs to (NeoForge). */
    public Level getLevel() {
        return level;
    }

    /**
     * This body is empty, so nothing is marked; Minecraft's records the flag for saving.
     */
    public void setUnsaved(boolean unsaved) {
    }

    @Nullable
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean movedByPiston);

    public abstract void setBlockEntity(BlockEntity blockEntity);

    public abstract void removeBlockEntity(BlockPos pos);
}
