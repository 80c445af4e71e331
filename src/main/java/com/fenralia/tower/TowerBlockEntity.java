package com.fenralia.tower;

import com.fenralia.content.ModDataComponents;
import com.fenralia.content.items.TowerUpgradeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Base for the three towers: the shared upgrade slot, the enabled switch, the range and
 * speed settings, and the server tick. The per-type {@link #work} is what differs.
 */
public abstract class TowerBlockEntity extends BlockEntity {
    /** Marks a range axis or speed that simply follows the upgrade's limit. */
    public static final int FOLLOWS_UPGRADE = -1;
    /** How many ticks after its last work a tower still shows active. */
    private static final int ACTIVE_TICKS = 40;
    /** Re-decides the active state only this often. */
    private static final int ACTIVE_CHECK_TICKS = 10;

    private final TowerType type;

    /** The single upgrade slot. Its item sets the range limit. */
    private final ItemStackHandler upgrade = new ItemStackHandler(1) {
        @Override
        public int getSlotLimit(int slot) {
            // The slot holds a single upgrade item, and only upgrade items are accepted.
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.getItem() instanceof TowerUpgradeItem;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
            // Changing the upgrade moves the range and speed limits, so subclasses are told about
            // it.
            limitsChanged();
        }
    };

    /** Whether the tower does its job at all. Off still counts as not active. */
    private boolean enabled = true;

    /** The configured range on each axis, clamped to the upgrade when used. */
    private final int[] range = {defaultRange(), defaultRange(), defaultRange()};

    /** The configured speed, clamped to the upgrade when used. */
    private int speed = FOLLOWS_UPGRADE;

    /** Whether the column has been shrunk once since load. */
    private boolean settled;

    /**
     * The game time this tower last actually did work, for the active state. Starts long
     * ago so a tower never shows active until it has really worked.
     */
    private long lastWork = -(1L << 62);

    protected TowerBlockEntity(BlockEntityType<?> blockEntityType, TowerType type, BlockPos pos, BlockState state) {
        super(blockEntityType, pos, state);
        this.type = type;
    }

    public TowerType type() {
        return type;
    }

    public ItemStackHandler upgradeSlot() {
        return upgrade;
    }

    public TowerUpgrade upgrade() {
        return TowerUpgrade.of(upgrade.getStackInSlot(0));
    }

    public boolean enabled() {
        return enabled;
    }

    /** The direction the rear faces: the opposite of the way the front faces. */
    public Direction rear() {
        return getBlockState().getValue(TowerBlock.FACING).getOpposite();
    }

    /** By default every axis follows the upgrade's limit. */
    protected int defaultRange() {
        return FOLLOWS_UPGRADE;
    }

    /** What the installed upgrade allows, in every direction. */
    public int rangeLimit() {
        return upgrade().range();
    }

    /** The most an axis may reach; by default the same on every axis. */
    public int rangeLimit(int axis) {
        return rangeLimit();
    }

    /** The range on one axis, in blocks, capped by that axis's limit. */
    public int range(int axis) {
        int limit = rangeLimit(axis);
        // A stored range over the current limit is kept as it is and only capped when it is read.
        // Taking out a better upgrade shrinks the range, and putting it back restores it.
        return range[axis] == FOLLOWS_UPGRADE ? limit : Math.min(range[axis], limit);
    }

    /**
     * The box the tower serves: its own column of {@link TowerBlock#HEIGHT} blocks,
     * widened by the range on each axis.
     */
    public AABB area() {
        BlockPos pos = getBlockPos();
        // The box covers the whole column plus range. For example, at y=64 with a y range of 3, it
        // spans y 61 up to 64+2+3=69, exclusive.
        return new AABB(pos.getX() - range(0), pos.getY() - range(1), pos.getZ() - range(2),
                pos.getX() + 1 + range(0), pos.getY() + TowerBlock.HEIGHT + range(1), pos.getZ() + 1 + range(2));
    }

    /** Whether a block position is inside the served area; the y span matches {@link #area()}. */
    public boolean reaches(BlockPos pos) {
        BlockPos base = getBlockPos();
        return Math.abs(pos.getX() - base.getX()) <= range(0)
                && Math.abs(pos.getZ() - base.getZ()) <= range(2)
                && pos.getY() >= base.getY() - range(1)
                && pos.getY() <= base.getY() + TowerBlock.HEIGHT - 1 + range(1);
    }

    /** Whether a point is inside the served area. */
    public boolean reaches(Vec3 at) {
        return area().contains(at);
    }

    /** What the installed upgrade allows as the speed. */
    public abstract int speedLimit();

    /** The configured speed, capped by {@link #speedLimit()}. */
    public int speed() {
        int limit = speedLimit();
        return speed == FOLLOWS_UPGRADE ? limit : Math.min(speed, limit);
    }

    /** Called when the upgrade or a range or speed setting changes. */
    protected void limitsChanged() {
    }

    /** The per-type work, run each tick while enabled. */
    protected abstract void work(ServerLevel level, long gameTime);

    /** Whether the tower has pending work, which keeps it shown active. */
    protected boolean busy() {
        return false;
    }

    /** Records a pass that did something. */
    protected void worked(long gameTime) {
        this.lastWork = gameTime;
    }

    final void serverTick() {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        long gameTime = server.getGameTime();
        // The first tick after load collapses any middle half, so older three-high columns end up
        // as two-high towers.
        if (!settled) {
            // settle the column once after load
            TowerBlock.shrink(server, worldPosition);
            settled = true;
        }
        always(server, gameTime);
        if (enabled) {
            work(server, gameTime);
        }
        // Active is only decided every ACTIVE_CHECK_TICKS ticks, which limits block updates. A
        // tower that worked within the last ACTIVE_TICKS ticks, or is busy, shows active, and a
        // disabled tower never does.
        if (gameTime % ACTIVE_CHECK_TICKS == 0) {
            setActive(enabled && (gameTime - lastWork < ACTIVE_TICKS || busy()));
        }
    }

    /** Runs every tick, even while disabled. Empty by default. */
    protected void always(ServerLevel level, long gameTime) {
    }

    /** Sets the active state on the working half and the casing above it. */
    private void setActive(boolean active) {
        BlockState state = getBlockState();
        // Nothing is written when the state already matches, which avoids a block update every
        // check.
        if (level == null || state.getValue(TowerBlock.ACTIVE) == active) {
            return;
        }
        level.setBlock(worldPosition, state.setValue(TowerBlock.ACTIVE, active), Block.UPDATE_ALL);
        // the casing follows, so the whole piece reads as on
        for (int up = 1; up < TowerBlock.HEIGHT; up++) {
            BlockState part = level.getBlockState(worldPosition.above(up));
            if (part.is(state.getBlock()) && part.getValue(TowerBlock.HALF) != TowerBlock.Part.LOWER) {
                level.setBlock(worldPosition.above(up), part.setValue(TowerBlock.ACTIVE, active), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * What this tower gets to spend on this beat out of the shared tick: its own limit, or
     * a fair slice of what the level has left, whichever is less.
     */
    protected int share(ServerLevel level, int own) {
        return Math.min(own, TowerBudget.of(level).share());
    }

    /** Records what a beat cost against the shared tick. */
    protected void spend(ServerLevel level, int checks) {
        TowerBudget.of(level).spend(checks);
    }

    /** Sends this pass's effects to players tracking the chunk, if effects are enabled. */
    protected void sendEffects(ServerLevel level, CompoundTag effects) {
        EffectLevel most = TowerConfig.maxEffects();
        if (most == EffectLevel.OFF) {
            return;
        }
        // tell clients whether to draw the reduced effect
        effects.putBoolean("reduced", most == EffectLevel.REDUCED);
        // The type is sent as its ordinal, so reordering TowerType changes what clients decode.
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(worldPosition),
                new TowerEffectsPayload(worldPosition, type.ordinal(), effects));
    }

    /** The tower's status for the screen. */
    public void writeView(CompoundTag view) {
        view.putBoolean("enabled", enabled);
        view.putBoolean("active", getBlockState().getValue(TowerBlock.ACTIVE));
        view.putIntArray("range", new int[]{range(0), range(1), range(2)});
        view.putInt("rangeLimit", rangeLimit());
        view.putIntArray("rangeLimits", new int[]{rangeLimit(0), rangeLimit(1), rangeLimit(2)});
        view.putInt("speed", speed());
        view.putInt("speedLimit", speedLimit());
        writeOwnView(view);
    }

    /** The status only this tower type has to show. */
    protected abstract void writeOwnView(CompoundTag view);

    /**
     * Applies one change made in the screen. The settings every tower shares are handled
     * here; the rest go on to {@link #ownEdit}.
     */
    void edit(ServerPlayer player, TowerMenu.Edit edit, int value) {
        switch (edit) {
            case TOGGLE -> {
                enabled = !enabled;
                if (!enabled) {
                    turnedOff();
                }
            }
            case RANGE_X, RANGE_Y, RANGE_Z -> {
                // This relies on RANGE_X, RANGE_Y and RANGE_Z being declared in order, which maps
                // them to axes 0, 1 and 2.
                int axis = edit.ordinal() - TowerMenu.Edit.RANGE_X.ordinal();
                // Values from the screen are clamped to the current limit. A limit below zero,
                // such as one from no upgrade, would make the clamp throw. Setting an axis to its
                // limit stores the number itself, so the axis no longer follows the upgrade.
                range[axis] = Math.clamp(value, 0, rangeLimit(axis));
            }
            // Speed has a minimum of 1, so it cannot be set back to FOLLOWS_UPGRADE from the
            // screen.
            case SPEED -> speed = Math.clamp(value, 1, speedLimit());
            default -> ownEdit(player, edit, value);
        }
        if (edit == TowerMenu.Edit.SPEED || edit == TowerMenu.Edit.RANGE_X
                || edit == TowerMenu.Edit.RANGE_Y || edit == TowerMenu.Edit.RANGE_Z) {
            limitsChanged();
        }
        setChanged();
    }

    /** Applies a change only this tower type has to offer. */
    protected abstract void ownEdit(ServerPlayer player, TowerMenu.Edit edit, int value);

    /** Called when the tower is switched off. */
    protected void turnedOff() {
    }

    /** The tower's display name. */
    public Component name() {
        return getBlockState().getBlock().getName();
    }

    /** Drops whatever this tower is still holding. */
    void removed() {
        if (level == null || level.isClientSide()) {
            return;
        }
        List<ItemStack> drops = new ArrayList<>();
        addDrops(drops);
        for (ItemStack stack : drops) {
            if (!stack.isEmpty()) {
                Containers.dropItemStack(level,
                        worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), stack);
            }
        }
    }

    /** Add what this tower holds that must come back as items when it is broken. */
    protected abstract void addDrops(List<ItemStack> drops);

    /** Whether the tower keeps something that should go with the dropped item. */
    public boolean holdsKept() {
        return !upgrade.getStackInSlot(0).isEmpty();
    }

    /** Write the type-specific stored leftovers into the dropped item. Default keeps nothing type-specific. */
    protected void storeInItem(CompoundTag stored, HolderLookup.Provider registries) {
    }

    /** Receive the type-specific stored leftovers back when placed. Default restores nothing type-specific. */
    protected void restoreFromItem(CompoundTag stored, HolderLookup.Provider registries) {
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Without a level, no registries are available to save the upgrade, so nothing is stored
        // into the item.
        if (level == null) {
            return;
        }
        CompoundTag stored = new CompoundTag();
        if (!upgrade.getStackInSlot(0).isEmpty()) {
            stored.put("Upgrade", upgrade.getStackInSlot(0).save(level.registryAccess()));
        }
        storeInItem(stored, level.registryAccess());
        // The component is only added when there is something to store, so an empty tower stays a
        // plain item that can stack.
        if (!stored.isEmpty()) {
            components.set(ModDataComponents.STORED_ITEMS.get(), CustomData.of(stored));
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput components) {
        super.applyImplicitComponents(components);
        CustomData stored = components.get(ModDataComponents.STORED_ITEMS.get());
        if (stored != null && level != null) {
            CompoundTag tag = stored.copyTag();
            if (tag.contains("Upgrade")) {
                upgrade.setStackInSlot(0, ItemStack.parseOptional(level.registryAccess(), tag.getCompound("Upgrade")));
            }
            restoreFromItem(tag, level.registryAccess());
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Upgrade", upgrade.serializeNBT(registries));
        tag.putBoolean("Enabled", enabled);
        tag.putIntArray("Range", range);
        tag.putInt("Speed", speed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        upgrade.deserializeNBT(registries, tag.getCompound("Upgrade"));
        // Older saves with no Enabled key load as enabled.
        enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
        int[] saved = tag.getIntArray("Range");
        for (int axis = 0; axis < range.length; axis++) {
            // axes missing from the save fall back to the default
            range[axis] = axis < saved.length ? Math.max(FOLLOWS_UPGRADE, saved[axis]) : defaultRange();
        }
        speed = tag.contains("Speed") ? Math.max(FOLLOWS_UPGRADE, tag.getInt("Speed")) : FOLLOWS_UPGRADE;
    }

    /**
     * What the towers of one level have spent this tick. It counts towers working this
     * tick, and also the ones that worked last tick, to split the tick fairly.
     */
    private static final class TowerBudget {
        /**
         * Keys are held weakly, so the budget of an unloaded level can be collected.
         */
        private static final Map<ServerLevel, TowerBudget> BY_LEVEL = new WeakHashMap<>();
        /** No tower's fair slice is less than this. */
        private static final int LEAST_SHARE = 8;

        private long tick = Long.MIN_VALUE;
        private int towers;
        private int towersBefore;
        private int spent;

        static TowerBudget of(ServerLevel level) {
            TowerBudget budget = BY_LEVEL.computeIfAbsent(level, key -> new TowerBudget());
            long now = level.getGameTime();
            // The first call in a new tick resets the counters. Last tick's tower count is carried
            // over only if that tick came right before, so a gap clears it.
            if (budget.tick != now) {
                budget.towersBefore = budget.tick == now - 1 ? budget.towers : 0;
                budget.tick = now;
                budget.towers = 0;
                budget.spent = 0;
            }
            return budget;
        }

        /** A fair slice of the tick, limited to what the tick still has. */
        int share() {
            towers++;
            int total = TowerConfig.checksPerTick();
            // The divisor is the larger of this tick's tower count so far and last tick's count.
            // Early towers therefore do not grab a slice meant for fewer towers. For example, with
            // 1000 checks and 7 towers last tick, the first tower gets 142, never less than 8.
            int fair = Math.max(LEAST_SHARE, total / Math.max(1, Math.max(towers, towersBefore)));
            // The slice never goes past what is left of the tick and never below zero. Spending
            // more than the slice can push the remainder under zero.
            return Math.max(0, Math.min(fair, total - spent));
        }

        /** Records what a beat cost. */
        void spend(int checks) {
            spent += checks;
        }
    }
}
