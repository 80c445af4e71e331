// Stand-in for Minecraft's BlockEntity (with NeoForge's additions): only the members this mod calls or overrides.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected @Nullable Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private @Nullable CompoundTag customPersistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        if (!type.isValid(state)) {
            throw new IllegalStateException("Invalid block entity " + BlockEntityType.getKey(type) + " state at "
                    + pos + ", got " + state);
        }
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public @Nullable Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    /** Called by the chunk when the state at this position changes but the block entity stays. */
    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    /** NeoForge: called when the block entity joins a loaded level (placed or chunk loaded). */
    public void onLoad() {
    }

    /** NeoForge: called when the chunk holding this block entity unloads. */
    public void onChunkUnloaded() {
    }

    /** Marks the chunk as changed so it is saved. */
    public void setChanged() {
        if (level != null) {
            setChanged(level, worldPosition, blockState);
        }
    }

    protected static void setChanged(Level level, BlockPos pos, BlockState state) {
        // What Level.blockEntityChanged does: the chunk holding the block entity needs saving.
        if (level.hasChunkAt(pos)) {
            level.getChunkAt(pos).setUnsaved(true);
        }
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    /** Loads this block entity's own data (and NeoForge's persistent data). */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the custom data is read; Minecraft also reads the stored data components here.
        loadCustomOnly(tag, registries);
    }

    public final void loadCustomOnly(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("NeoForgeData", 10)) {
            customPersistentData = tag.getCompound("NeoForgeData").copy();
        }
        loadAdditional(tag, registries);
    }

    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        if (customPersistentData != null && !customPersistentData.isEmpty()) {
            tag.put("NeoForgeData", customPersistentData.copy());
        }
        return tag;
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        // Minecraft also writes the data components here; this stub does not.
        return saveCustomOnly(registries);
    }

    /** The tag sent to clients when the chunk is sent. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    /** The packet sent to clients on sendBlockUpdated, or null to send none. */
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    /** NeoForge: the client side of getUpdateTag. */
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadWithComponents(tag, registries);
    }

    /** NeoForge: the client side of getUpdatePacket. */
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (!tag.isEmpty()) {
            loadWithComponents(tag, registries);
        }
    }

    public boolean onlyOpCanSetNbt() {
        return false;
    }

    /* Data components carried over between the block entity and its item. */

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    protected void applyImplicitComponents(DataComponentInput components) {
    }

    /** The components the block's item gets when this block entity is turned into an item. */
    public final DataComponentMap collectComponents() {
        // Minecraft also merges the block entity's stored components in.
        DataComponentMap.Builder builder = DataComponentMap.builder();
        collectImplicitComponents(builder);
        return builder.build();
    }

    /** Takes the components of the item that placed the block. */
    public final void applyComponentsFromItemStack(ItemStack stack) {
        applyComponents(stack.getComponents());
    }

    public final void applyComponents(DataComponentMap components) {
        applyImplicitComponents(new DataComponentInput() {
            @Override
            public <T> @Nullable T get(DataComponentType<T> type) {
                return components.get(type);
            }
        });
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + BlockEntityType.getKey(type) + " at " + worldPosition + "}";
    }

    /** Read access to the components being applied. */
    public interface DataComponentInput {
        @Nullable
        <T> T get(DataComponentType<T> type);

        default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
            T value = get(type);
            return value != null ? value : fallback;
        }
    }
}
