package com.fenralia.tower;

import com.fenralia.content.ModBlocks;
import com.fenralia.content.ModDataComponents;
import com.fenralia.util.ChunkSafe;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Collects item entities in its area into a buffer and pushes them into the block behind
 * it.
 *
 * <p>Allowance builds up every tick; pushing and collecting run every {@link #INTERVAL}
 * ticks.
 */
public class CollectorTowerBlockEntity extends TowerBlockEntity {
    /** Number of buffer slots. */
    public static final int BUFFER_SLOTS = 18;

    /** Every {@link DropOrigin.Source} picked; the collector's default. */
    public static final int ALL = (1 << DropOrigin.Source.values().length) - 1;

    private static final int INTERVAL = 5;
    private static final int CHECKS = 32;
    private static final int EFFECT_TICKS = 10;
    private static final int MAX_EFFECTS = 8;

    /** State of pushing out the rear, shown in the screen. */
    public enum Output {
        /** The buffer is empty. */
        EMPTY,
        /** Items moved out in the last pass. */
        PUSHING,
        /** A target is there, but it took nothing. */
        BLOCKED,
        /** No target behind. */
        WAITING
    }

    /**
     * The slot size comes from config per call, so the buffer may hold more than one item stack
     * per slot.
     */
    private final BigStacks buffer = new BigStacks(BUFFER_SLOTS, TowerConfig::collectorSlotSize, this::setChanged);

    /** The rear side as a one-way pipe: pull out, refuse input. */
    private final IItemHandler port = new IItemHandler() {
        @Override
        public int getSlots() {
            return buffer.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return buffer.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Returning the stack untouched refuses all input from the rear while still allowing
            // pulls.
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return buffer.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return buffer.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    };

    private int sources = ALL;

    /** Items that may still be collected, built up per tick. */
    private long allowance;

    /** Where the next pass resumes, so it doesn't start at the same item every time. */
    private int start;

    private Output output = Output.EMPTY;

    /** Last sweep was turned away: the buffer is full. */
    private boolean full;

    @Nullable
    private BlockCapabilityCache<IItemHandler, @Nullable Direction> behind;

    private final List<Vec3> collected = new ArrayList<>();
    private long effectsSent;

    public CollectorTowerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.COLLECTOR_TOWER_ENTITY.get(), TowerType.COLLECTOR, pos, state);
    }

    public BigStacks buffer() {
        return buffer;
    }

    /** The extract-only handler, exposed on the rear side or for no side. */
    @Nullable
    public IItemHandler port(@Nullable Direction side) {
        // A null side means an unsided query, such as from the tower itself, and gets the port
        // too.
        return side == null || side == rear() ? port : null;
    }

    // --- Sources ---

    public int sources() {
        return sources;
    }

    /** The picked categories, copied into a set that is allowed to be changed. */
    public Set<DropOrigin.Source> picked() {
        Set<DropOrigin.Source> picked = EnumSet.noneOf(DropOrigin.Source.class);
        for (DropOrigin.Source source : DropOrigin.Source.values()) {
            if ((sources & source.bit()) != 0) {
                picked.add(source);
            }
        }
        return picked;
    }

    @Override
    public int speedLimit() {
        return upgrade().collectorRate();
    }

    @Override
    protected void work(ServerLevel level, long now) {
        // At most one interval's worth, so there is no burst after an idle stretch.
        allowance = Math.min(allowance + speed(), speed() * (long) INTERVAL);
        // Adding the position hash spreads towers over different ticks so they don't all sweep on
        // the same one; a negative hash gives negative remainders on some ticks, which just skip.
        if ((now + worldPosition.hashCode()) % INTERVAL != 0) {
            return;
        }
        push(level);
        collect(level, now);
        if (!collected.isEmpty() && now - effectsSent >= EFFECT_TICKS) {
            effectsSent = now;
            CompoundTag effects = new CompoundTag();
            // Three doubles per point, x, y, z, flattened for the packet.
            double[] points = new double[collected.size() * 3];
            for (int i = 0; i < collected.size(); i++) {
                points[i * 3] = collected.get(i).x;
                points[i * 3 + 1] = collected.get(i).y;
                points[i * 3 + 2] = collected.get(i).z;
            }
            effects.putIntArray("points", toFixed(points));
            sendEffects(level, effects);
            collected.clear();
        }
    }

    /** Coordinates rounded to 1/16 block units. */
    private static int[] toFixed(double[] points) {
        int[] fixed = new int[points.length];
        for (int i = 0; i < points.length; i++) {
            // 1/16 block units: x = 10.53 becomes 168.
            fixed[i] = (int) Math.round(points[i] * 16.0);
        }
        return fixed;
    }

    // --- Sweep ---

    private void push(ServerLevel level) {
        boolean empty = true;
        for (int slot = 0; slot < buffer.getSlots(); slot++) {
            empty &= buffer.getStackInSlot(slot).isEmpty();
        }
        if (empty) {
            output = Output.EMPTY;
            return;
        }
        BlockPos at = worldPosition.relative(rear());
        IItemHandler target = null;
        if (ChunkSafe.ticking(level, at)) {
            if (behind == null) {
                // The cache is created once on the first push and keeps tracking the position; it
                // is queried from the rear neighbour's facing side.
                behind = BlockCapabilityCache.create(Capabilities.ItemHandler.BLOCK, level, at, rear().getOpposite());
            }
            target = behind.getCapability();
        }
        if (target == null) {
            output = Output.WAITING;
            return;
        }
        // The push budget is one interval's worth of speed, independent of the collect allowance.
        int left = speed() * INTERVAL;
        for (int slot = 0; slot < buffer.getSlots() && left > 0; slot++) {
            // Keep draining a slot while items move and budget remains.
            while (true) {
                int moved = 0;
                ItemStack offered = buffer.extractItem(slot, left, true);
                if (!offered.isEmpty()) {
                    // Simulating first finds how much fits, so only that much leaves the buffer.
                    int fits = offered.getCount()
                            - ItemHandlerHelper.insertItemStacked(target, offered, true)
                                    .getCount();
                    if (fits > 0) {
                        ItemStack taken = buffer.extractItem(slot, fits, false);
                        ItemStack refused = ItemHandlerHelper.insertItemStacked(target, taken, false);
                        if (!refused.isEmpty()) {
                            // Refused items go back to the same slot; the simulated fit makes this
                            // rare, but items must not be lost.
                            buffer.insertItem(slot, refused, false); // put back what the target refused
                        }
                        moved = taken.getCount() - refused.getCount();
                        left -= moved;
                    }
                }
                if (moved <= 0 || left <= 0) {
                    break;
                }
            }
        }
        // Any movement at all counts as pushing; a target that took nothing is blocked.
        output = left < speed() * INTERVAL ? Output.PUSHING : Output.BLOCKED;
    }

    private void collect(ServerLevel level, long now) {
        // Cleared every pass, so the flag only reflects the latest sweep.
        full = false;
        if (allowance <= 0 || sources == 0) {
            return;
        }
        List<ItemEntity> found = level.getEntitiesOfClass(
                ItemEntity.class, area(), candidate -> candidate.isAlive() && !candidate.getItem().isEmpty());
        int count = found.size();
        // share limits how many entities this tower inspects, spread across towers; at most
        // CHECKS.
        int looks = Math.min(count, share(level, CHECKS));
        Set<DropOrigin.Source> picked = picked();
        boolean everything = sources == ALL;
        for (int i = 0; i < looks && allowance > 0; i++) {
            // count is not zero here, since looks is zero when nothing was found.
            ItemEntity item = found.get((start + i) % count);
            // Leave items an infernal tower has claimed or wants to smelt.
            if (InfernalTowerBlockEntity.reserved(item.getUUID())
                    || InfernalTowerBlockEntity.keepsForSmelting(level, item)) {
                continue;
            }
            DropOrigin origin = DropOrigin.of(item);
            // With every source picked, the whole stack counts regardless of its origin marks.
            int wanted = (int) Math.min(everything ? item.getItem().getCount() : origin.counted(picked), allowance);
            if (wanted <= 0) {
                continue;
            }
            int fits = wanted
                    - ItemHandlerHelper.insertItemStacked(buffer, item.getItem().copyWithCount(wanted), true)
                            .getCount();
            if (fits <= 0) {
                full = true;
                // A full attempt for one item doesn't stop the pass, since another kind may still
                // fit.
                continue; // another kind of item may still fit
            }
            ItemHandlerHelper.insertItemStacked(buffer, item.getItem().copyWithCount(fits), false);
            allowance -= fits;
            if (collected.size() < MAX_EFFECTS) {
                collected.add(item.position());
            }
            ItemStack left = item.getItem().copy();
            left.shrink(fits);
            if (left.isEmpty()) {
                // A fully taken entity is removed, otherwise it keeps the rest with origin counts
                // reduced.
                item.discard();
            } else {
                item.setItem(left);
                // Remove the taken items from the origin counts of what's left.
                DropOrigin.set(item, origin.take(
                        everything ? EnumSet.allOf(DropOrigin.Source.class) : picked, fits));
            }
            worked(now);
        }
        // One extra unit is charged for the entity search itself.
        spend(level, looks + 1);
        // Advances by at least one, so a pass with no looks still rotates the start.
        start = count == 0 ? 0 : (start + Math.max(1, looks)) % count;
    }

    // --- Sync hooks ---

    @Override
    protected void writeOwnView(CompoundTag view) {
        view.putInt("sources", sources);
        view.putInt("output", output.ordinal());
        view.putBoolean("full", full);
    }

    @Override
    protected void ownEdit(ServerPlayer player, TowerMenu.Edit edit, int value) {
        if (edit == TowerMenu.Edit.SOURCES) {
            // Masked with ALL so bits beyond the known sources are never stored.
            sources = value & ALL;
        }
    }

    // --- Lifecycle hooks ---

    /**
     * Whether a buffered stack stays stored in the dropped block item instead of dropping
     * loose: it must fit inside container items and carry no stored items itself.
     */
    private static boolean keeps(ItemStack stack) {
        return stack.canFitInsideContainerItems() && !stack.has(ModDataComponents.STORED_ITEMS);
    }

    @Override
    protected void addDrops(List<ItemStack> drops) {
        for (int slot = 0; slot < buffer.getSlots(); slot++) {
            ItemStack stack = buffer.getStackInSlot(slot);
            if (stack.isEmpty() || keeps(stack)) {
                continue;
            }
            // Loose drops are split into regular stacks: 150 of a 64-stack item gives 64, 64 and
            // 22.
            for (int left = stack.getCount(); left > 0; left -= stack.getMaxStackSize()) {
                drops.add(stack.copyWithCount(Math.min(left, stack.getMaxStackSize())));
            }
            // Emptied so these items can't also be kept or saved again.
            buffer.setStackInSlot(slot, ItemStack.EMPTY);
        }
    }

    @Override
    public boolean holdsKept() {
        return super.holdsKept() || holdsItems();
    }

    private boolean holdsItems() {
        for (int slot = 0; slot < buffer.getSlots(); slot++) {
            if (!buffer.getStackInSlot(slot).isEmpty() && keeps(buffer.getStackInSlot(slot))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void storeInItem(CompoundTag stored, HolderLookup.Provider registries) {
        if (holdsItems()) {
            stored.put("Items", buffer.save(registries,
                    CollectorTowerBlockEntity::keeps));
        }
    }

    @Override
    protected void restoreFromItem(CompoundTag stored, HolderLookup.Provider registries) {
        if (stored.contains("Items")) {
            buffer.load(registries, BigStacks.list(stored, "Items"));
        }
    }

    // --- Persistence ---

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("BufferStacks", buffer.save(registries));
        tag.putInt("Sources", sources);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("BufferStacks")) {
            buffer.load(registries, BigStacks.list(tag, "BufferStacks"));
        } else {
            // Fallback: the buffer saved as a plain item handler under "Buffer".
            CompoundTag saved = tag.getCompound("Buffer");
            // Forces the expected size so an older saved size can't shrink the handler or break
            // reading.
            saved.putInt("Size", BUFFER_SLOTS);
            ItemStackHandler old = new ItemStackHandler(BUFFER_SLOTS);
            old.deserializeNBT(registries, saved);
            for (int slot = 0; slot < BUFFER_SLOTS; slot++) {
                buffer.setStackInSlot(slot, old.getStackInSlot(slot));
            }
        }
        // Missing Sources means every source is picked.
        sources = tag.contains("Sources") ? tag.getInt("Sources") & ALL : ALL;
    }
}
