package com.fenralia.tower;

import com.fenralia.content.ModBlocks;
import com.fenralia.content.ModDataComponents;
import com.fenralia.content.items.TowerUpgradeItem;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * One feeding pedestal. It holds the thing being smelted (through the shared
 * {@link BigStacks}) and a {@link TowerUpgradeItem} naming the tier; the tower
 * it reports to does the work.
 *
 * <p>Automation sees a single port: insert anything the tower smelts, extract
 * nothing.
 *
 * @see InfernalPedestalBlock
 * @see InfernalTowerBlockEntity
 */
public class InfernalPedestalBlockEntity extends BlockEntity {

    /** Index of the single input slot. */
    public static final int INPUT = 0;

    /** Where the shown item sits, in block pixels. */
    public static final Vec3 TRAY = new Vec3(8.0, 10.75, 8.0);

    /** How long a tower report stays fresh before the pedestal reads as having no tower. */
    private static final int REPORT_TICKS = 40;

    /** How often the ACTIVE block state is checked against the working state. */
    private static final int ACTIVE_CHECK_TICKS = 10;

    /**
     * Ordinals are written into the menu view by writeView, so reordering or inserting constants
     * changes what the client reads.
     */
    public enum State {
        EMPTY, NO_TOWER, WAITING, WORKING, NO_RECIPE, RESULTS_FULL, NO_LAVA, BLOCKED;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Every pedestal currently loaded on the server, by dimension. */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> PLACED = new HashMap<>();

    /**
     * Unknown dimensions give an empty set; the returned view is read-only but still reflects
     * later onLoad and forget calls.
     */
    public static Set<BlockPos> placed(Level level) {
        Set<BlockPos> set = PLACED.get(level.dimension());
        return set == null ? Set.of() : Collections.unmodifiableSet(set);
    }

    /** One slot holding the tier upgrade; the input capacity follows it. */
    private final ItemStackHandler upgrade = new ItemStackHandler(1) {
        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.getItem() instanceof TowerUpgradeItem;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /**
     * Capacity is read through capacity() on each use, so swapping the upgrade changes the limit
     * without rebuilding the handler.
     */
    private final BigStacks inventory = new BigStacks(1, this::capacity, this::contentsChanged) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return accepts(stack);
        }
    };

    /** What automation sees: insert only, nothing can be extracted. */
    private final IItemHandler port = new IItemHandler() {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return inventory.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Only slot INPUT accepts; any other index hands the whole stack back untouched.
            return slot == INPUT ? inventory.insertItem(INPUT, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot == INPUT && inventory.isItemValid(slot, stack);
        }
    };

    @Nullable
    private BlockPos tower;
    private int emitter = -1;
    private State state = State.NO_TOWER;
    private int progress, batch;
    private float ticks;
    /** Initialized stale: a pedestal reads as having no tower until one reports. */
    private long reportedAt = -4611686018427387904L;
    private ItemStack shown = ItemStack.EMPTY;

    public InfernalPedestalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.INFERNAL_PEDESTAL_ENTITY.get(), pos, state);
    }

    public BigStacks inventory() {
        return inventory;
    }

    public ItemStackHandler upgradeSlot() {
        return upgrade;
    }

    public ItemStack input() {
        return inventory.getStackInSlot(INPUT);
    }

    public int capacity() {
        return TowerUpgrade.of(upgrade.getStackInSlot(0)).pedestalCapacity();
    }

    /**
     * Whether the stack may go in. Outside a server level (no level yet, or the
     * client) everything passes; on the server the tower must smelt it.
     */
    public boolean accepts(ItemStack stack) {
        // Without a server level there is no tower to ask, so client-side slot checks must not
        // reject what the server will accept.
        return !(level instanceof ServerLevel s) || InfernalTowerBlockEntity.smeltsAt(s, worldPosition, stack);
    }

    /** The port is only on the back ({@code FACING.opposite}), or for an unsided query. */
    @Nullable
    public IItemHandler port(@Nullable Direction side) {
        if (side == null || side == getBlockState().getValue(InfernalPedestalBlock.FACING).getOpposite()) {
            return port;
        }
        // Nothing else exists.
        return null;
    }

    /** A stable id derived from the dimension and position; nothing is persisted. */
    public UUID reservationId() {
        // With no level the dimension part is empty, so every level-less pedestal at one position
        // gets the same id.
        String key = "pedestal/" + (level == null ? "" : level.dimension().location()) + "/" + worldPosition.asLong();
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    public Vec3 beamTarget() {
        return Vec3.atLowerCornerOf(worldPosition).add(TRAY.scale(1.0 / 16.0));
    }

    public ItemStack shown() {
        return shown;
    }

    /**
     * A report without timing leaves ticks at zero.
     */
    void report(BlockPos tower, int emitter, State state, int progress, int batch) {
        report(tower, emitter, state, progress, batch, 0f);
    }

    void report(BlockPos tower, int emitter, State state, int progress, int batch, float ticks) {
        this.tower = tower.immutable();
        this.emitter = emitter;
        this.state = state;
        this.progress = progress;
        this.batch = batch;
        this.ticks = ticks;
        // With no level the stamp is 0, but state() still reads NO_TOWER until a level exists.
        this.reportedAt = level == null ? 0 : level.getGameTime();
    }

    public State state() {
        // A report older than REPORT_TICKS (40 ticks, two seconds) reads as NO_TOWER; otherwise an
        // empty input overrides whatever the tower said.
        return level != null && level.getGameTime() - reportedAt <= REPORT_TICKS
                ? input().isEmpty() ? State.EMPTY : state
                : State.NO_TOWER;
    }

    /** Writes the state shown in the menu. */
    public void writeView(CompoundTag view) {
        var s = state();
        view.putInt("state", s.ordinal());
        view.putInt("capacity", capacity());
        // Progress, batch and ticks are zeroed outside WORKING so an idle view compares equal
        // between syncs and is not re-sent.
        view.putInt("progress", s == State.WORKING ? progress : 0);
        view.putInt("batch", s == State.WORKING ? batch : 0);
        view.putFloat("ticks", s == State.WORKING ? ticks : 0f);
        // The tower position is only sent when a fresh report exists; EMPTY keeps the tower but
        // clears the emitter to -1.
        if (s != State.NO_TOWER && tower != null) {
            view.putLong("tower", tower.asLong());
            view.putInt("emitter", s == State.EMPTY ? -1 : emitter);
        }
    }

    /** Keeps the ACTIVE block state in step with whether the pedestal is working. */
    void serverTick() {
        // Checks only every ACTIVE_CHECK_TICKS game ticks (every 10th); setBlock runs only on an
        // actual change.
        if (!(level instanceof ServerLevel s) || s.getGameTime() % ACTIVE_CHECK_TICKS != 0) {
            return;
        }
        boolean on = state() == State.WORKING;
        BlockState state = getBlockState();
        if (state.getValue(InfernalPedestalBlock.ACTIVE) != on) {
            s.setBlock(worldPosition, state.setValue(InfernalPedestalBlock.ACTIVE, on), Block.UPDATE_ALL);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            // Stored immutable so a mutable position handed in later cannot shift the key inside
            // the set.
            PLACED.computeIfAbsent(level.dimension(), k -> new HashSet<>()).add(worldPosition.immutable());
        }
    }

    /**
     * Removal and chunk unload both drop the pedestal from {@code PLACED};
     * {@code onLoad} adds it back. Client worlds are skipped.
     */
    @Override
    public void setRemoved() {
        super.setRemoved();
        forget();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        forget();
    }

    private void forget() {
        if (level != null && !level.isClientSide) {
            Set<BlockPos> set = PLACED.get(level.dimension());
            if (set != null) {
                // Empty per-dimension sets are kept rather than removed.
                set.remove(worldPosition);
            }
        }
    }

    /** Whether the pedestal holds an input or an upgrade. */
    public boolean holdsKept() {
        return !input().isEmpty() || !upgrade.getStackInSlot(0).isEmpty();
    }

    /** The tray shows ONE thing: the kind, not the count - a pedestal holding a
     * hundred thousand stone shows a stone. */
    private void contentsChanged() {
        setChanged();
        ItemStack now = trayItem();
        // Compares kind and components, not count, so filling or draining the same item sends
        // nothing.
        if (level != null && !level.isClientSide && !ItemStack.isSameItemSameComponents(now, shown)) {
            shown = now;
            // Only a change of the shown item is pushed to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private ItemStack trayItem() {
        // A count of one is enough for the tray; the real count never reaches clients through this
        // path.
        return input().isEmpty() ? ItemStack.EMPTY : input().copyWithCount(1);
    }

    /* Client sync: the tray item, by itself. */

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        ItemStack tray = trayItem();
        if (!tray.isEmpty()) {
            // An empty tray writes no key, which handleUpdateTag reads as EMPTY.
            tag.put("Shown", tray.save(registries));
        }
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Clients learn only the tray item; inventory and upgrade stay server-side.
        shown = tag.contains("Shown") ? ItemStack.parseOptional(registries, tag.getCompound("Shown")) : ItemStack.EMPTY;
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        handleUpdateTag(packet.getTag(), registries);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Inventory", inventory.save(registries));
        tag.put("Upgrade", upgrade.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Reset even when the tag has no inventory entry, so stale contents are not kept.
        inventory.load(registries, BigStacks.list(tag, "Inventory"));
        if (tag.contains("Upgrade")) {
            upgrade.deserializeNBT(registries, tag.getCompound("Upgrade"));
        }
        // Restores the tray without sending an update; the next update tag carries it.
        shown = trayItem();
    }

    /* Items: the contents AND the tier ride the item. */

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Registry access comes from the level, so nothing is stored without one.
        if (level == null) {
            return;
        }
        CompoundTag stored = new CompoundTag();
        if (!upgrade.getStackInSlot(0).isEmpty()) {
            stored.put("Upgrade", upgrade.getStackInSlot(0).save(level.registryAccess()));
        }
        if (!input().isEmpty()) {
            stored.put("Items", inventory.save(level.registryAccess()));
        }
        if (!stored.isEmpty()) {
            // Nothing is set when both slots are empty, so an empty pedestal drops as a plain
            // item.
            components.set(ModDataComponents.STORED_ITEMS.get(), CustomData.of(stored));
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput components) {
        super.applyImplicitComponents(components);
        CustomData stored = components.get(ModDataComponents.STORED_ITEMS.get());
        // The upgrade is restored before the inventory so the input loads against the capacity of
        // the stored tier.
        if (stored != null && level != null) {
            CompoundTag tag = stored.copyTag();
            if (tag.contains("Upgrade")) {
                upgrade.setStackInSlot(0, ItemStack.parseOptional(level.registryAccess(), tag.getCompound("Upgrade")));
            }
            inventory.load(level.registryAccess(), BigStacks.list(tag, "Items"));
            shown = trayItem();
        }
    }
}
