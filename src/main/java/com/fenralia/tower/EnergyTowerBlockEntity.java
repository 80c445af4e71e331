package com.fenralia.tower;

import com.fenralia.cable.CableBlock;
import com.fenralia.content.ModBlocks;
import com.fenralia.network.Throttle;
import com.fenralia.util.ChunkSafe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.Nullable;

/**
 * The energy tower.
 *
 * <h3>The snapshot</h3>
 * On demand ({@link #startSnapshot}) the tower scans the area and builds a <b>fixed list</b> of
 * what it found: which positions are <b>machines</b> (anything that takes energy, except cables
 * and towers), which are <b>inventories</b> with chargeable items, and which dropped <b>items</b>
 * lie on the ground. Charging then works through the list instead of rescanning the chunks.
 *
 * <p>The scan is spread over several ticks, a budgeted share each tick. The item <b>icons</b> are
 * sent to the client too, so the list can be checked there. If the list goes out of date (the
 * range grew, an entry is gone) the tower <i>asks</i> you to snapshot again - it never rescans
 * on its own.
 *
 * <h3>The charging</h3>
 * Each tick the tower fills its buffer from the <b>block on top</b> and gives the buffer out to
 * the targets. Machines are charged as far as they take, single items in inventories or on the
 * ground likewise. Targets out of the configured range are only <b>marked</b>.
 */
public class EnergyTowerBlockEntity extends TowerBlockEntity {

    /** What was found. */
    public enum Kind { MACHINE, INVENTORY, DROP }

    public enum State { WAITING, CHARGING, FULL, UNLOADED, GONE, OUT_OF_RANGE }

    private static final int CHECKS_PER_TICK = 64;
    private static final int SCAN_PER_TICK = 256;
    /** Only this many slots of an item handler are looked at. */
    private static final int MAX_SLOTS = 108;
    /** The GUI shows at most this many targets - ones further down are charged, but not shown. */
    private static final int LISTED = 128;

    /** A found target: where it is, which face takes power (or which entity it is). */
    record Target(Kind kind, BlockPos pos, @Nullable Direction side, @Nullable UUID entity) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putByte("Kind", (byte) kind.ordinal());
            tag.putLong("Pos", pos.asLong());
            tag.putByte("Side", (byte) (side == null ? -1 : side.ordinal()));
            if (entity != null) {
                tag.putUUID("Entity", entity);
            }
            return tag;
        }

        static @Nullable Target load(CompoundTag tag) {
            int kind = tag.getByte("Kind");
            int side = tag.getByte("Side");
            // Rejects a kind out of range or a side past the last direction; a negative side means
            // no side.
            if (kind < 0 || kind >= Kind.values().length || side >= Direction.values().length) {
                return null;
            }
            Kind found = Kind.values()[kind];
            // A drop without its entity id could never be found again.
            if (found == Kind.DROP && !tag.hasUUID("Entity")) {
                return null; // a corrupt save
            }
            return new Target(found, BlockPos.of(tag.getLong("Pos")),
                    side < 0 ? null : Direction.values()[side],
                    tag.hasUUID("Entity") ? tag.getUUID("Entity") : null);
        }
    }

    private final Buffer energy = new Buffer();

    /** The fixed list; {@link #charged} holds indices into it. */
    private List<Target> targets = List.of();
    /** The last round's outcome per target, index-parallel to {@link #targets}. */
    private State[] states = new State[0];
    /** Per-target capability caches: positions don't change in the snapshot. Re-created with
     *  every new list. */
    private Object[] caches = new Object[0];
    /** Next target to look at - charging walks the list round-robin. */
    private int cursor;

    private static final int EFFECT_TICKS = 10;
    private static final int MAX_EFFECTS = 6;
    /** How often the other sides of a machine are checked for one that takes power. */
    private static final int OTHER_SIDES_TICKS = 100;

    /** A scan in progress: chunks to cover, their block entities to check, copied so the scan is
     *  immune to machines being placed or broken mid-scan. */
    private static final class Scan {
        final List<ChunkPos> chunks = new ArrayList<>();
        final int[] range;
        final AABB box;
        int chunkIndex;
        @Nullable List<BlockPos> pending;
        int index;
        final List<Target> found = new ArrayList<>();
        /** Capabilities already listed, so the same storage isn't listed twice. */
        final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());

        Scan(int[] range, AABB box) {
            this.range = range;
            this.box = box;
            // The maximum is reduced by one so that an area ending exactly on a chunk border
            // doesn't add the next chunk: maxX 32 gives floor(31) >> 4 = 1, not chunk 2.
            for (int x = (int) Math.floor(box.minX) >> 4; x <= (int) Math.floor(box.maxX - 1) >> 4; x++) {
                for (int z = (int) Math.floor(box.minZ) >> 4; z <= (int) Math.floor(box.maxZ - 1) >> 4; z++) {
                    chunks.add(new ChunkPos(x, z));
                }
            }
        }

        int progress() { // out of 1000, for the screen
            // A scan without chunks reports itself as done; otherwise 3 of 8 chunks gives 375.
            return chunks.isEmpty() ? 1000 : chunkIndex * 1000 / chunks.size();
        }
    }

    private @Nullable Scan scan;
    /** The settings the current list was built for. */
    private int @Nullable [] snapshotRange;
    private @Nullable ResourceKey<Level> snapshotLevel;

    /** Indices of targets charged since the last effects were sent. */
    private final List<Integer> charged = new ArrayList<>();
    private long effectsSent;
    private @Nullable BlockCapabilityCache<IEnergyStorage, @Nullable Direction> source;

    public EnergyTowerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ENERGY_TOWER_ENTITY.get(), TowerType.ENERGY, pos, state);
    }

    public IEnergyStorage energy() { return energy; }

    public @Nullable IEnergyStorage energy(@Nullable Direction side) {
        return side == null || side == rear() ? energy : null;
    }

    @Override
    public int speedLimit() {
        return upgrade().energyRate();
    }

    // ---- Snapshot ----

    /** Starts a new scan, spread over the following ticks; a running one starts over. */
    public void startSnapshot() {
        scan = new Scan(new int[]{range(0), range(1), range(2)}, area());
    }

    public int targetCount() {
        return targets.size();
    }
    public boolean scanning() {
        return scan != null;
    }

    void cancelSnapshot() {
        scan = null;
    }

    private void scanSome(ServerLevel level, long now) {
        Scan current = scan;
        int budget = share(level, SCAN_PER_TICK);
        int used = 0;
        int most = TowerConfig.snapshotTargets();
        // The loop stops when the scan is cancelled or restarted mid-tick, because scan no longer
        // points at current.
        while (current == scan && used < budget) {
            if (current.pending != null) {
                if (current.index >= current.pending.size()) {
                    current.pending = null;
                    current.chunkIndex++;
                    continue;
                }
                BlockPos pos = current.pending.get(current.index++);
                used++;
                // Past the configured limit the remaining positions are still walked and counted,
                // but no longer looked at, so the scan still reaches the end and finishes.
                if (current.found.size() < most) {
                    look(level, current, pos);
                }
            } else if (current.chunkIndex >= current.chunks.size()) {
                // Finishing happens on a tick of its own, after every chunk has been walked; the
                // drops are added then.
                finishSnapshot(level, current, most);
                break;
            } else {
                ChunkPos at = current.chunks.get(current.chunkIndex);
                LevelChunk chunk = level.getChunkSource().getChunkNow(at.x, at.z);
                // Looking up a chunk costs one unit of budget even when it is skipped.
                used++;
                // Only chunks that are already loaded and ticking: a scan never loads one.
                if (chunk == null || !level.getChunkSource().isPositionTicking(at.toLong())) {
                    current.chunkIndex++;
                    continue;
                }
                // Snapshot of the keys: machines placed later must not disturb the scan.
                current.pending = new ArrayList<>(chunk.getBlockEntities().keySet().stream()
                        .filter(pos -> current.box.contains(pos.getCenter())).toList());
                current.index = 0;
            }
        }
        spend(level, used);
    }

    private void look(ServerLevel level, Scan current, BlockPos pos) {
        // The tower itself and the block on top, its source, are never listed.
        if (pos.equals(worldPosition) || pos.equals(onTop()) || !ChunkSafe.ticking(level, pos)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        // Cables and towers are never targets.
        if (state.getBlock() instanceof CableBlock || state.getBlock() instanceof TowerBlock) {
            return;
        }
        // A side that TAKES energy here - not merely one with a capability: extraction-only
        // sides would otherwise "win" over the real sides.
        int side = sideThatTakes(level, pos, Integer.MAX_VALUE, -1, true);
        IEnergyStorage machine = side < 0 ? null : level.getCapability(
                Capabilities.EnergyStorage.BLOCK, pos, SIDES[side]);
        if (machine != null) {
            // One entry per storage, not per capability side.
            if (current.seen.add(machine)) {
                current.found.add(new Target(Kind.MACHINE, pos.immutable(), SIDES[side], null));
            }
            return;
        }
        // A double chest is listed once, by its left half.
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) == ChestType.RIGHT) {
            return;
        }
        IItemHandler items = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        // The seen set is only filled when the handler is modifiable, and it is filled before the
        // contents are checked, so an inventory without chargeable items is never checked again in
        // this scan.
        if (items instanceof IItemHandlerModifiable && current.seen.add(items)
                && holdsChargeable(items)) {
            current.found.add(new Target(Kind.INVENTORY, pos.immutable(), null, null));
        }
    }

    /**
     * Index 0 is the side-less capability; the others are 1 + Direction.ordinal(), which sideIndex
     * relies on.
     */
    private static final Direction[] SIDES = {null, Direction.DOWN, Direction.UP, Direction.NORTH,
            Direction.SOUTH, Direction.WEST, Direction.EAST};

    private static int sideIndex(@Nullable Direction side) {
        return side == null ? 0 : 1 + side.ordinal();
    }

    /** The face that actually takes energy. With
     *  {@code orAny} a side that can receive but takes nothing right now still answers - good
     *  enough for finding a machine to scan, not for aiming the charge. */
    private static int sideThatTakes(ServerLevel level, BlockPos pos, int offer, int skip, boolean orAny) {
        int any = -1;
        for (int i = 0; i < SIDES.length; i++) {
            // Passing skip as -1 skips no side.
            if (i == skip) {
                continue;
            }
            IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, SIDES[i]);
            if (storage == null || !storage.canReceive()) {
                continue;
            }
            if (storage.receiveEnergy(offer, true) > 0) {
                return i;
            }
            if (any < 0) {
                any = i;
            }
        }
        // Returns -1 when no side can receive at all, and also when none takes the offer and orAny
        // is false.
        return orAny ? any : -1;
    }

    private static boolean holdsChargeable(IItemHandler items) {
        for (int slot = 0; slot < Math.min(items.getSlots(), MAX_SLOTS); slot++) {
            if (chargeable(items.getStackInSlot(slot))) {
                return true;
            }
        }
        return false;
    }

    /** Only single items: energy charged into a stack would be shared by every item in it.
     *  The snapshot and the charging both judge by this. */
    private static boolean chargeable(ItemStack stack) {
        // A stack of more than one item, and an empty stack, are never charged.
        if (stack.getCount() != 1) {
            return false;
        }
        IEnergyStorage storage = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        return storage != null && storage.canReceive();
    }

    private void finishSnapshot(ServerLevel level, Scan current, int most) {
        List<Target> found = current.found;
        // Drops last: an item on the ground is a target like anything else.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, current.box,
                item -> item.isAlive() && chargeable(item.getItem()))) {
            if (found.size() >= most) {
                break;
            }
            found.add(new Target(Kind.DROP, item.blockPosition(), null, item.getUUID()));
        }
        // Adding the drops is charged to the budget, one unit per target in the finished list.
        spend(level, found.size());
        setTargets(found);
        snapshotRange = current.range;
        snapshotLevel = level.dimension();
        scan = null;
        setChanged();
    }

    private void setTargets(List<Target> found) {
        // The list is copied, so later changes to the scan's list don't reach it.
        targets = new ArrayList<>(found);
        states = new State[targets.size()];
        Arrays.fill(states, State.WAITING);
        caches = new Object[targets.size()];
        // A new list starts the walk over and drops pending effects, whose indices point into the
        // old list.
        cursor = 0;
        charged.clear();
    }

    /** The list is out of date: reach further, or something it points at is gone. */
    private boolean needsSnapshot() {
        if (snapshotRange == null) {
            return true;
        }
        for (int axis = 0; axis < 3; axis++) {
            // Only a larger range calls for a new snapshot; a smaller one leaves entries that
            // charging marks as out of range.
            if (range(axis) > snapshotRange[axis]) {
                return true;
            }
        }
        for (State state : states) {
            if (state == State.GONE) {
                return true;
            }
        }
        return false;
    }

    // ---- Charging ----

    @Override
    protected void work(ServerLevel level, long now) {
        // A tower moved to another dimension by its saved data drops its list, since the positions
        // belong to the old level.
        if (snapshotLevel != null && !snapshotLevel.equals(level.dimension())) {
            setTargets(List.of()); // another dimension - positions point at nothing
            snapshotRange = null;
            snapshotLevel = null;
        }
        if (scan != null) {
            scanSome(level, now);
        }
        drawEnergy(level);
        charge(level, now);

        if (!charged.isEmpty() && now - effectsSent >= EFFECT_TICKS) {
            effectsSent = now;
            sendEffects(level, chargedEffects(level));
            charged.clear();
        }
    }

    private void drawEnergy(ServerLevel level) {
        // Clamped at zero, because the stored amount can exceed a capacity that was lowered in the
        // config.
        int room = Math.max(0, TowerConfig.energyCapacity() - energy.stored);
        if (room <= 0) {
            return;
        }
        if (source == null) {
            // The cache is made once and pulls from the bottom face of the block on top.
            source = BlockCapabilityCache.create(Capabilities.EnergyStorage.BLOCK, level, onTop(), Direction.DOWN);
        }
        IEnergyStorage above = source.getCapability();
        if (above != null && above.canExtract()) {
            energy.receiveEnergy(above.extractEnergy(room, false), false);
        }
    }

    private BlockPos onTop() {
        return worldPosition.above(TowerBlock.HEIGHT); // the block on top of the tower
    }

    private void charge(ServerLevel level, long now) {
        int count = targets.size();
        // Per tick the tower gives out no more than its speed and what it holds.
        long offered = Math.min(speed(), (long) energy.stored);
        long left = offered;
        // An empty list also returns before the modulo below, which would divide by zero.
        if (count == 0 || left <= 0) {
            return;
        }
        // Only so many targets per tick, walked one after the other; the looks taken are
        // charged to the budget.
        int visits = Math.min(count, share(level, CHECKS_PER_TICK));
        int visited = 0;
        int looked = 0;
        while (visited < visits && left > 0) {
            int index = (cursor + visited) % count;
            // The offer is whatever is still unpromised, divided by the visits left -
            // computed in long and clamped only after the division, so it cannot overflow.
            int offer = (int) Math.min(Integer.MAX_VALUE, (left + visits - visited - 1) / (visits - visited));
            // Clamped to the offer so that left and the buffer never go below what was actually
            // offered, whatever a storage reports.
            int taken = Math.clamp(chargeTarget(level, index, offer), 0, offer); // the target's answer is not trusted
            // Inventories cost more to look at than single targets.
            looked += targets.get(index).kind() == Kind.INVENTORY ? 5 : 1;
            if (taken > 0) {
                left -= taken;
                energy.stored -= taken;
                // At most MAX_EFFECTS indices are collected per effects window, and each index
                // only once.
                if (charged.size() < MAX_EFFECTS && !charged.contains(index)) {
                    charged.add(index);
                }
            }
            visited++;
        }
        // The whole walk is charged to the budget.
        spend(level, looked);
        // When the walk covered the whole list, the cursor still moves on by one, so a different
        // target goes first next tick and the earlier visits don't always get the bigger share.
        cursor = (cursor + (visited < count ? visited : 1)) % count;
        // Only a tick that moved energy marks the tower as changed and counts as worked.
        if (left < offered) {
            setChanged();
            worked(now);
        }
    }

    /** Charge one target as far as its offer allows; returns what it took. Also sets its state. */
    private int chargeTarget(ServerLevel level, int index, int offer) {
        Target target = targets.get(index);
        if (target.kind() == Kind.DROP) {
            // A drop that is gone, unloaded or picked up counts as gone, which asks for a new
            // snapshot.
            if (!(level.getEntity(target.entity()) instanceof ItemEntity item) || !item.isAlive()) {
                return state(index, State.GONE, 0);
            }
            if (!reaches(item.position())) {
                return state(index, State.OUT_OF_RANGE, 0);
            }
            // The stack is charged on a copy and set back, so the entity sees its item change only
            // when energy was taken.
            ItemStack charged = item.getItem().copy();
            int taken = chargeItem(charged, offer);
            if (taken > 0) {
                item.setItem(charged);
            }
            return state(index, taken > 0 ? State.CHARGING : State.FULL, taken);
        }
        if (!reaches(target.pos())) {
            return state(index, State.OUT_OF_RANGE, 0);
        }
        // The positions are fixed since the snapshot: the block on top is never charged.
        if (target.pos().equals(onTop())) {
            // A block now sitting on top of the tower is its source and is never charged.
            return state(index, State.GONE, 0);
        }
        // No chunk loads are triggered by the charge - an unloaded machine waits.
        if (!ChunkSafe.ticking(level, target.pos())) {
            return state(index, State.UNLOADED, 0);
        }
        if (target.kind() == Kind.MACHINE) {
            IEnergyStorage machine = cache(level, index, Capabilities.EnergyStorage.BLOCK, target.side()).getCapability();
            int room = machine == null ? 0 : machine.receiveEnergy(offer, true);
            if (room <= 0) {
                // Full or no taking side: look at the others, but not every tick.
                int other = (level.getGameTime() + index) % OTHER_SIDES_TICKS == 0
                        ? sideThatTakes(level, target.pos(), offer, sideIndex(target.side()), false) : -1;
                if (other >= 0) {
                    // The new side is kept in the list, so later ticks aim at it directly.
                    targets.set(index, new Target(Kind.MACHINE, target.pos(), SIDES[other], null));
                    // A capability cache is bound to one side, so it must be rebuilt for the new
                    // one.
                    caches[index] = null; // the cache referred to the old side
                    machine = cache(level, index, Capabilities.EnergyStorage.BLOCK, SIDES[other]).getCapability();
                    room = machine == null ? 0 : machine.receiveEnergy(offer, true);
                }
            }
            if (machine == null) {
                // A machine without a capability is marked gone, which asks for a new snapshot.
                return state(index, State.GONE, 0); // a machine that stops being one
            }
            // The real insert is capped by the simulated room as well as the offer.
            int taken = room <= 0 ? 0 : machine.receiveEnergy(Math.min(room, offer), false);
            return state(index, taken > 0 ? State.CHARGING : State.FULL, taken);
        }
        IItemHandler items = cache(level, index, Capabilities.ItemHandler.BLOCK, null).getCapability();
        if (!(items instanceof IItemHandlerModifiable slots)) {
            return state(index, State.GONE, 0);
        }
        int taken = 0;
        // Stops once the offer is used up, so one inventory never takes more than its share of the
        // tick.
        for (int slot = 0; slot < Math.min(slots.getSlots(), MAX_SLOTS) && taken < offer; slot++) {
            ItemStack stack = slots.getStackInSlot(slot);
            if (!chargeable(stack)) {
                continue;
            }
            // The stack is charged on a copy and only written back to the slot when it took
            // energy.
            ItemStack charged = stack.copy();
            int got = chargeItem(charged, offer - taken);
            if (got > 0) {
                slots.setStackInSlot(slot, charged);
                taken += got;
            }
        }
        return state(index, taken > 0 ? State.CHARGING : State.FULL, taken);
    }

    private static int chargeItem(ItemStack stack, int offer) {
        IEnergyStorage storage = stack.getCount() == 1
                ? stack.getCapability(Capabilities.EnergyStorage.ITEM) : null;
        return storage == null || !storage.canReceive() ? 0
                : Math.clamp(storage.receiveEnergy(offer, false), 0, offer);
    }

    /**
     * Records the state and passes the amount through, so callers can return in one line.
     */
    private int state(int index, State state, int taken) {
        states[index] = state;
        return taken;
    }

    private <T> BlockCapabilityCache<T, @Nullable Direction> cache(ServerLevel level, int index,
            BlockCapability<T, @Nullable Direction> capability,
            @Nullable Direction side) {
        // Created lazily and kept for the list's lifetime; setTargets and a side change clear it.
        if (caches[index] == null) {
            caches[index] = BlockCapabilityCache.create(capability, level, targets.get(index).pos(), side);
        }
        @SuppressWarnings("unchecked")
        BlockCapabilityCache<T, @Nullable Direction> created = (BlockCapabilityCache<T, @Nullable Direction>) caches[index];
        return created;
    }

    /** Where the recently charged targets are: block positions, and entity ids for drops. */
    private CompoundTag chargedEffects(ServerLevel level) {
        CompoundTag effects = new CompoundTag();
        List<Long> places = new ArrayList<>();
        List<Integer> items = new ArrayList<>();
        for (int index : charged) {
            // Skips an index that no longer fits the current list.
            if (index >= targets.size()) {
                continue;
            }
            Target target = targets.get(index);
            if (target.kind() == Kind.DROP) {
                Entity entity = level.getEntity(target.entity());
                if (entity != null) {
                    items.add(entity.getId());
                }
            } else {
                places.add(target.pos().asLong());
            }
        }
        effects.putLongArray("places", places);
        effects.putIntArray("items", items);
        return effects;
    }

    // ---- Screen ----

    @Override
    protected void writeOwnView(CompoundTag view) {
        view.putInt("stored", energy.stored);
        view.putInt("capacity", TowerConfig.energyCapacity());
        view.putInt("scan", scan == null ? -1 : scan.progress());
        view.putInt("found", scan == null ? 0 : scan.found.size());
        view.putInt("count", targets.size());
        // The screen is told when the list is out of date, but no rescan is started here.
        view.putBoolean("stale", needsSnapshot());
        view.putBoolean("taken", snapshotRange != null);
        ListTag listed = new ListTag();
        // Only the first LISTED targets go to the screen; all of them are still charged.
        for (int i = 0; i < Math.min(LISTED, targets.size()); i++) {
            Target target = targets.get(i);
            CompoundTag row = new CompoundTag();
            row.putByte("kind", (byte) target.kind().ordinal());
            row.putLong("pos", target.pos().asLong());
            row.putByte("state", (byte) states[i].ordinal());
            row.putString("icon", icon(target));
            listed.add(row);
        }
        view.put("targets", listed);
    }

    private String icon(Target target) {
        Item item = null;
        if (level instanceof ServerLevel server && target.kind() == Kind.DROP) {
            item = server.getEntity(target.entity()) instanceof ItemEntity found
                    ? found.getItem().getItem() : null;
        } else if (level != null) {
            BlockState state = ChunkSafe.state(level, target.pos());
            item = state == null ? null : state.getBlock().asItem();
        }
        var id = item == null ? null : BuiltInRegistries.ITEM.getKey(item);
        // An unknown item gives an empty icon id.
        return id == null ? "" : id.toString();
    }

    @Override
    protected void ownEdit(ServerPlayer player, TowerMenu.Edit edit, int value) {
        // Snapshot requests from a player are throttled; cancelling is not.
        if (edit == TowerMenu.Edit.SNAPSHOT && Throttle.allow(player, "tower_snapshot", 1, 10)) {
            startSnapshot();
        } else if (edit == TowerMenu.Edit.CANCEL_SNAPSHOT) {
            cancelSnapshot();
        }
    }

    @Override
    protected void turnedOff() {
        scan = null; // a tower that is off doesn't scan
    }

    @Override
    protected void addDrops(List<ItemStack> drops) {}

    /** The tower's own buffer: it only takes energy in. */
    private final class Buffer implements IEnergyStorage {
        private int stored;

        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            // Takes at most the room below the configured capacity, and nothing for a negative
            // amount.
            int taken = Math.clamp(toReceive, 0, Math.max(0, TowerConfig.energyCapacity() - stored));
            if (!simulate && taken > 0) {
                stored += taken;
                setChanged();
            }
            return taken;
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            return 0; // nothing can be drawn out of the tower
        }

        @Override
        public int getEnergyStored() {
            return stored;
        }

        @Override
        public int getMaxEnergyStored() {
            // Never reports a maximum below what is stored, so a lowered capacity doesn't show
            // more stored than maximum.
            return Math.max(stored, TowerConfig.energyCapacity());
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    // ---- Persistence ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Energy", energy.stored);
        ListTag list = new ListTag();
        targets.forEach(target -> list.add(target.save()));
        tag.put("Targets", list);
        // Range and dimension are saved only as a pair; without them the loaded list counts as out
        // of date.
        if (snapshotRange != null && snapshotLevel != null) {
            tag.putIntArray("SnapshotRange", snapshotRange);
            tag.putString("SnapshotLevel", snapshotLevel.location().toString());
        }
        // A scan in progress is not saved.
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A negative saved amount is read as zero.
        energy.stored = Math.max(0, tag.getInt("Energy"));
        List<Target> loaded = new ArrayList<>();
        ListTag list = tag.getList("Targets", Tag.TAG_COMPOUND);
        // Only as many entries as the current limit are loaded, and unreadable entries are
        // dropped.
        for (int i = 0; i < Math.min(list.size(), TowerConfig.snapshotTargets()); i++) {
            Target target = Target.load(list.getCompound(i));
            if (target != null) {
                loaded.add(target);
            }
        }
        setTargets(loaded);
        int[] range = tag.getIntArray("SnapshotRange");
        var level = ResourceLocation.tryParse(tag.getString("SnapshotLevel"));
        // A range that isn't three values, or a dimension that can't be parsed, leaves the list
        // without its settings, so it asks for a new snapshot.
        snapshotRange = range.length == 3 && level != null ? range : null;
        snapshotLevel = snapshotRange == null ? null : ResourceKey.create(Registries.DIMENSION, level);
    }
}
