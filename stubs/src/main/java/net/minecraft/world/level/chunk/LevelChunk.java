// Stand-in for Minecraft's LevelChunk: only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A loaded chunk of a level: block states (air where nothing was set), block entities, attachments. */
public class LevelChunk extends ChunkAccess {
    private final Long2ObjectOpenHashMap<BlockState> states = new Long2ObjectOpenHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private boolean loaded;

    public LevelChunk(Level level, ChunkPos pos) {
        super(level, pos);
    }

    @Override
    public Level getLevel() {
        return level;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos.asLong());
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /**
     * Puts the state in; the old block is told it is removed, the new one that it is placed, and
     * the new block's entity is made. Returns the old state, or null when nothing changed.
     */
    @Override
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean movedByPiston) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return null;
        }
        Block block = state.getBlock();
        boolean hadEntity = old.hasBlockEntity();
        if (state.isAir()) {
            states.remove(pos.asLong());
        } else {
            states.put(pos.asLong(), state);
        }
        if (!level.isClientSide) {
            old.onRemove(level, pos, state, movedByPiston);
        }
        // The old block's entity leaves with the block, as the game's default onRemove does.
        if (hadEntity && !old.is(block) && blockEntities.containsKey(pos)) {
            removeBlockEntity(pos);
        }
        if (!getBlockState(pos).is(block)) {
            return null;
        }
        if (!level.isClientSide) {
            state.onPlace(level, pos, old, movedByPiston);
        }
        if (state.hasBlockEntity()) {
            BlockEntity entity = blockEntities.get(pos);
            if (entity == null) {
                entity = block instanceof EntityBlock entityBlock ? entityBlock.newBlockEntity(pos, state) : null;
                if (entity != null) {
                    addAndRegisterBlockEntity(entity);
                }
            } else {
                // Minecraft also refreshes the block entity's ticker here; this stub keeps no
                // tickers.
                entity.setBlockState(state);
            }
        }
        // Only the state map changes here; Minecraft also updates heightmaps, light and the
        // section's block counts.
        setUnsaved(true);
        return old;
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Stand-in: the states set in this chunk (air left out), by position (what a chunk packet carries). */
    public Map<BlockPos, BlockState> getBlockStates() {
        Map<BlockPos, BlockState> out = new java.util.LinkedHashMap<>();
        states.long2ObjectEntrySet().forEach(entry -> out.put(BlockPos.of(entry.getLongKey()), entry.getValue()));
        return out;
    }

    /** The block entities of this chunk by position, in the order they were added. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos().immutable();
        if (!getBlockState(pos).hasBlockEntity()) {
            return;
        }
        blockEntity.setLevel(level);
        // Minecraft clears the entity's removed mark before this; this stub does not, so a removed
        // entity set again stays removed.
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
        level.invalidateCapabilities(pos);
    }

    /** Adds a block entity made for a placed block; in a loaded chunk it is told it loaded. */
    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        setBlockEntity(blockEntity);
        if (loaded && blockEntities.get(blockEntity.getBlockPos()) == blockEntity) {
            blockEntity.onLoad();
        }
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
            level.invalidateCapabilities(pos);
        }
    }

    /** The chunk unloads: each block entity hears it and is removed. */
    public void clearAllBlockEntities() {
        for (BlockEntity entity : new ArrayList<>(blockEntities.values())) {
            entity.onChunkUnloaded();
            entity.setRemoved();
        }
        blockEntities.clear();
    }

    /** What an unloaded chunk keeps: its states, its block entities' data and its attachments. */
    record Saved(Map<Long, BlockState> states, Map<BlockPos, CompoundTag> blockEntities,
            @Nullable CompoundTag attachments) {
    }

    Saved save(HolderLookup.Provider registries) {
        Map<BlockPos, CompoundTag> entities = new LinkedHashMap<>();
        blockEntities.forEach((pos, entity) -> entities.put(pos, entity.saveWithoutMetadata(registries)));
        return new Saved(new LinkedHashMap<>(states), entities, serializeAttachments(registries));
    }

    void restore(Saved saved, HolderLookup.Provider registries) {
        states.putAll(saved.states());
        saved.blockEntities().forEach((pos, tag) -> {
            BlockState state = getBlockState(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity entity = entityBlock.newBlockEntity(pos, state);
                if (entity != null) {
                    entity.loadWithComponents(tag, registries);
                    setBlockEntity(entity);
                }
            }
        });
        if (saved.attachments() != null) {
            deserializeAttachments(registries, saved.attachments());
        }
    }
}
