// Stand-in for Minecraft's Level: only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A world: chunks of blocks and block entities, entities, time and weather. Block changes follow
 * the game's update flags: 1 tells neighbours, 2 sends to clients, 4 (with 2) skips the client
 * redraw, 16 skips neighbour shape updates, 32 keeps shape-broken blocks from dropping, 64 moved by piston.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private static final Direction[] NEIGHBOUR_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN,
            Direction.UP, Direction.NORTH, Direction.SOUTH};
    private static final Direction[] SHAPE_ORDER = {Direction.WEST, Direction.EAST, Direction.NORTH,
            Direction.SOUTH, Direction.DOWN, Direction.UP};

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final int minBuildHeight;
    private final int height;
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final List<BlockEntity> freshBlockEntities = new ArrayList<>();
    @Nullable
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide,
            int minBuildHeight, int height) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public boolean isRaining() {
        return raining;
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess);
        }
        return damageSources;
    }

    public abstract RecipeManager getRecipeManager();

    // ---- chunks and heights

    public abstract ChunkSource getChunkSource();

    public int getMinBuildHeight() {
        return minBuildHeight;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxBuildHeight() {
        return minBuildHeight + height;
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < minBuildHeight || y >= getMaxBuildHeight();
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    /** The chunk, loaded first if needed. */
    public LevelChunk getChunk(int x, int z) {
        return getChunkSource().getChunk(x, z, true);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    public boolean hasChunk(int x, int z) {
        return getChunkSource().hasChunk(x, z);
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    /** Whether the position is inside the build height and its chunk is loaded (never loads). */
    public boolean isLoaded(BlockPos pos) {
        // This stub checks only the vertical range, while Minecraft's isLoaded also rejects
        // positions beyond the horizontal world limit of 30 million blocks.
        return !isOutsideBuildHeight(pos) && hasChunkAt(pos);
    }

    /** Whether block ticks and block entities run in the chunk (by packed chunk position). */
    public boolean shouldTickBlocksAt(long chunkPos) {
        // This stub treats any loaded chunk as ticking, while Minecraft's server level also
        // requires the chunk to be within block-ticking range.
        return getChunkSource().hasChunk(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos));
    }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this stub returns plain air, while Minecraft's Level returns
        // void air there.
        return isOutsideBuildHeight(pos) ? Blocks.AIR.defaultBlockState() : getChunkAt(pos).getBlockState(pos);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        // This stub has no thread check, while on the server Minecraft's Level returns null when
        // called from a thread other than its own.
        return isOutsideBuildHeight(pos) ? null : getChunkAt(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        if (!isOutsideBuildHeight(blockEntity.getBlockPos())) {
            getChunkAt(blockEntity.getBlockPos()).addAndRegisterBlockEntity(blockEntity);
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) {
            getChunkAt(pos).removeBlockEntity(pos);
        }
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, (flags & 64) != 0);
        if (old == null) {
            return false;
        }
        if (!old.is(state.getBlock())) {
            invalidateCapabilities(pos);
        }
        BlockState now = getBlockState(pos);
        if (now == state) {
            if ((flags & 2) != 0 && (!isClientSide || (flags & 4) == 0)) {
                sendBlockUpdated(pos, old, state, flags);
            }
            // Unlike Minecraft, this stub sends no comparator update afterwards for blocks that
            // have an analog output signal.
            if ((flags & 1) != 0) {
                blockUpdated(pos, old.getBlock());
            }
            if ((flags & 16) == 0 && recursionLeft > 0) {
                updateNeighbourShapes(pos, state, flags & ~(1 | 32), recursionLeft - 1);
            }
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3 | (isMoving ? 64 : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock) {
            BlockEntity blockEntity = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, blockEntity, entity, ItemStack.EMPTY);
        }
        // Unlike Minecraft's destroyBlock, this stub sends neither the block-break level event for
        // particles and sound nor the block-destroy game event.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3, recursionLeft);
    }

    /** A block changed: the neighbours hear of it. */
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    /**
     * This stub posts no NeighborNotifyEvent, while NeoForge's Level posts one first and skips the
     * neighbours if it is cancelled; the updates also run at once here, while Minecraft's server
     * queues them through its neighbour updater.
     */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : NEIGHBOUR_ORDER) {
            neighborChanged(pos.relative(direction), block, pos);
        }
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        if (!isClientSide && !isOutsideBuildHeight(pos)) {
            getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false);
        }
    }

    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction direction : SHAPE_ORDER) {
            BlockPos neighbour = pos.relative(direction);
            if (isOutsideBuildHeight(neighbour)) {
                continue;
            }
            BlockState old = getBlockState(neighbour);
            BlockState updated = old.updateShape(direction.getOpposite(), state, this, neighbour, pos);
            if (updated != old) {
                if (updated.isAir()) {
                    if (!isClientSide) {
                        destroyBlock(neighbour, (flags & 32) == 0, null, recursionLeft);
                    }
                } else {
                    setBlock(neighbour, updated, flags & ~32, recursionLeft);
                }
            }
        }
    }

    /** Tells clients of a block change (the server side records it; a client level redraws). */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    /** Particles and sounds of a world event: nothing is drawn or played. */
    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    /**
     * This does nothing in the stub, while Minecraft's levels play the sound or send it to nearby
     * players.
     */
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    // ---- capabilities (NeoForge)

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        BlockState state = getBlockState(pos);
        BlockEntity blockEntity = state.hasBlockEntity() ? getBlockEntity(pos) : null;
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state,
            @Nullable BlockEntity blockEntity, C context) {
        if (state == null) {
            state = getBlockState(pos);
        }
        if (blockEntity == null && state.hasBlockEntity()) {
            blockEntity = getBlockEntity(pos);
        }
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    /** Capabilities at the position changed: their listeners are told (server levels). */
    public void invalidateCapabilities(BlockPos pos) {
    }

    /** Capabilities of a whole chunk changed, as when it loads or unloads (server levels). */
    public void invalidateCapabilities(ChunkPos pos) {
    }

    // ---- block entities

    /** Block entities of a chunk that just loaded: they hear onLoad before the next block entity tick. */
    public void addFreshBlockEntities(Collection<BlockEntity> blockEntities) {
        freshBlockEntities.addAll(blockEntities);
    }

    /** Runs onLoad of fresh block entities, then the tickers of block entities in ticking chunks. */
    protected void tickBlockEntities() {
        if (!freshBlockEntities.isEmpty()) {
            List<BlockEntity> fresh = new ArrayList<>(freshBlockEntities);
            freshBlockEntities.clear();
            for (BlockEntity blockEntity : fresh) {
                if (!blockEntity.isRemoved()) {
                    blockEntity.onLoad();
                }
            }
        }
        for (LevelChunk chunk : getChunkSource().loadedChunks()) {
            if (!shouldTickBlocksAt(chunk.getPos().toLong())) {
                continue;
            }
            for (BlockEntity blockEntity : new ArrayList<>(chunk.getBlockEntities().values())) {
                if (!blockEntity.isRemoved()) {
                    tickBlockEntity(blockEntity);
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockState state = getBlockState(pos);
        if (state.hasBlockEntity() && state.getBlock() instanceof EntityBlock entityBlock) {
            // This stub asks for the ticker on every tick, while Minecraft's chunk fetches the
            // ticker once when the block entity is registered and keeps it.
            BlockEntityTicker ticker = entityBlock.getTicker(this, state, (BlockEntityType) blockEntity.getType());
            if (ticker != null) {
                ticker.tick(this, pos, state, blockEntity);
            }
        }
    }

    // ---- entities

    /** Adds a new entity; EntityJoinLevelEvent may cancel it. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) {
            return false;
        }
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** Drops removed entities (EntityLeaveLevelEvent for each). */
    protected void removeRemovedEntities() {
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity.isRemoved()) {
                removeEntity(entity);
            }
        }
    }

    /** Takes an entity out of the level at once. */
    protected void removeEntity(Entity entity) {
        if (entities.remove(entity.getUUID(), entity)) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    /** Ticks the entities standing in ticking chunks, and players wherever they are. */
    protected void tickEntities() {
        removeRemovedEntities();
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.isRemoved()
                    && (entity instanceof Player || shouldTickBlocksAt(ChunkPos.asLong(entity.blockPosition())))) {
                // This stub calls tick() on every entity, riders included, while Minecraft's
                // server level ticks riders from their vehicle through rideTick instead.
                entity.tick();
            }
            if (entity.isRemoved()) {
                removeEntity(entity);
            }
        }
    }

    /** Every entity in the level (removed ones excluded). */
    public List<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (!entity.isRemoved()) all.add(entity);
        }
        return all;
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity entity : entities.values()) {
            if (entity.getId() == id && !entity.isRemoved()) return entity;
        }
        return null;
    }

    @Nullable
    protected Entity entityByUuid(UUID id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        // This stub does not search part entities, while Minecraft's getEntities also tests the
        // parts of multipart entities such as the ender dragon.
        for (Entity entity : entities.values()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (predicate.test(cast)) found.add(cast);
            }
        }
        return found;
    }
}
