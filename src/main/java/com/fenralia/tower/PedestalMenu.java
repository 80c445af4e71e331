/*
 * Builds the pedestal menu on both sides. The server copy wraps the pedestal's own input and
 * upgrade handlers; the client copy is built from the position alone and uses local handlers, with
 * the input capacity read from the synced view. On the server, each broadcast may write the
 * pedestal's view tag and send it only when it differs from the last one sent; the client stores
 * each tag it receives and counts them. Shift-clicks move items between the player slots and the
 * two pedestal slots, and other clicks go through BigStacks first.
 */
package com.fenralia.tower;

import com.fenralia.content.ModMenus;
import com.fenralia.content.items.TowerUpgradeItem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The pedestal menu: the input slot and the upgrade slot that names the tier,
 * plus a live view of the pedestal's state synced from the server.
 */
public class PedestalMenu extends AbstractContainerMenu implements ViewMenu {

    public static final int WIDTH = 220;
    public static final int INPUT_X = 59, SLOT_Y = 26;
    public static final int INVENTORY_Y = 100;

    /**
     * The constructor adds the 27 main-inventory slots and then the 9 hotbar slots first, so menu
     * indices 0 to 35 are the player's, the input slot is 36 and the upgrade slot is 37.
     */
    private static final int PLAYER_SLOTS = 36;

    /** How often, in ticks, the view is re-sent. */
    private static final int SYNC_TICKS = 5;

    private final BlockPos pos;
    @Nullable
    private final InfernalPedestalBlockEntity pedestal;
    private final Player player;
    private final IItemHandler input;
    private final Slot inputSlot, upgradeSlot;
    /**
     * On the server this is the last tag sent, so unchanged views are not re-sent; on the client
     * it is the last tag received.
     */
    private CompoundTag view = new CompoundTag();
    /** Number of view payloads received. */
    private int received;
    /**
     * Counts only the non-forced broadcasts, for the SYNC_TICKS gate.
     */
    private int ticks;

    /** Client-side factory: no block entity, only the position. */
    public static PedestalMenu read(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The position is the one written by the extra-data writer in open.
        return new PedestalMenu(id, inventory, buf.readBlockPos(), null);
    }

    public static PedestalMenu of(int id, Inventory inventory, InfernalPedestalBlockEntity pedestal) {
        return new PedestalMenu(id, inventory, pedestal.getBlockPos(), pedestal);
    }

    public static void open(ServerPlayer player, InfernalPedestalBlockEntity pedestal) {
        BlockPos pos = pedestal.getBlockPos();
        // The buffer writer sends the position so that read can rebuild the menu on the client.
        player.openMenu(
                new SimpleMenuProvider(
                        (id, inventory, p) -> of(id, inventory, pedestal),
                        pedestal.getBlockState().getBlock().getName()),
                buf -> buf.writeBlockPos(pos));
    }

    private PedestalMenu(int id, Inventory inventory, BlockPos pos, @Nullable InfernalPedestalBlockEntity pedestal) {
        super(ModMenus.PEDESTAL.get(), id);
        this.pos = pos;
        this.pedestal = pedestal;
        this.player = inventory.player;

        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                // Main-inventory indices start at 9 after the hotbar; for example, row 1, column 2
                // is inventory index 20, drawn at x 66, y 118.
                addSlot(new Slot(inventory, column + row * 9 + 9, 30 + column * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; ++column) {
            addSlot(new Slot(inventory, column, 30 + column * 18, 158));
        }

        // On the client the capacity comes from the synced view.
        input = pedestal != null
                ? pedestal.inventory()
                : new BigStacks(1, () -> Math.max(1, view.getInt("capacity")), () -> {});
        // The client's input limit is at least 1, even before any view has arrived and capacity
        // reads as 0.
        inputSlot = addSlot(new SlotItemHandler(input, InfernalPedestalBlockEntity.INPUT, INPUT_X, SLOT_Y));

        // The upgrade slot names the tier.
        IItemHandler upgrade = pedestal != null ? pedestal.upgradeSlot() : new ItemStackHandler(1);
        // mayPlace repeats the upgrade check because the client-side ItemStackHandler accepts any
        // item.
        upgradeSlot = addSlot(new SlotItemHandler(upgrade, 0, TowerMenu.UPGRADE_X, TowerMenu.UPGRADE_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof TowerUpgradeItem;
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
    }

    public BlockPos pos() {
        return pos;
    }

    public Slot inputSlot() {
        return inputSlot;
    }

    public Slot upgradeSlot() {
        return upgradeSlot;
    }

    public CompoundTag view() {
        return view;
    }

    public int received() {
        return received;
    }

    @Override
    public void receive(CompoundTag tag) {
        // The whole tag is replaced, so the client input's capacity supplier sees the new value
        // right away.
        view = tag;
        received++;
    }

    @Override
    public void sendAllDataToRemote() {
        super.sendAllDataToRemote();
        // A full sync passes true, which skips the SYNC_TICKS gate.
        sendView(true);
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        sendView(false);
    }

    /** Sends the view to the client when it changed; only on the server. */
    private void sendView(boolean now) {
        if (pedestal == null || !(player instanceof ServerPlayer sp)) {
            return;
        }
        // With SYNC_TICKS at 5, only every fifth ordinary broadcast builds a tag.
        if (!now && ++ticks % SYNC_TICKS != 0) {
            return;
        }
        CompoundTag tag = new CompoundTag();
        pedestal.writeView(tag);
        // The first call always sends, because view starts as an empty tag and writeView always
        // writes state and capacity.
        if (!tag.equals(view)) {
            view = tag;
            PacketDistributor.sendToPlayer(sp, new TowerSyncPayload(containerId, tag));
        }
    }

    /** Shift-click: from the pedestal into the player inventory, upgrades to the
     * upgrade slot, anything else into the input. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        boolean moved;
        if (index >= PLAYER_SLOTS) {
            // Move at most one normal stack at a time out of the pile.
            ItemStack in = stack.copyWithCount(Math.min(stack.getCount(), stack.getMaxStackSize()));
            int before = in.getCount();
            moved = moveItemStackTo(in, 0, PLAYER_SLOTS, true);
            stack.shrink(before - in.getCount());
        } else if (stack.getItem() instanceof TowerUpgradeItem) {
            moved = moveItemStackTo(stack, upgradeSlot.index, upgradeSlot.index + 1, false);
        } else {
            // This is a real insert, not a simulation. Whatever does not fit stays in the player's
            // slot.
            ItemStack leftover = input.insertItem(InfernalPedestalBlockEntity.INPUT, stack, false);
            moved = leftover.getCount() < stack.getCount();
            stack = leftover;
        }
        if (!moved) {
            return ItemStack.EMPTY;
        }
        // An emptied slot is cleared through setByPlayer; a partly moved stack is written back
        // with set.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.set(stack);
        }
        return copy;
    }

    /** Clicks that would hand out too much at once are handled by
     * {@link BigStacks#handOutTooMuch}. */
    @Override
    public void clicked(int slotId, int dragType, ClickType clickType, Player player) {
        if (!BigStacks.handOutTooMuch(this, slotId, dragType, clickType, player)) {
            super.clicked(slotId, dragType, clickType, player);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is the square of 8 blocks, measured to the block's centre.
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > 64d) {
            return false;
        }
        // Only the server checks that the same block entity is still present, since the client has
        // none.
        if (pedestal != null && (pedestal.isRemoved() || player.level().getBlockEntity(pos) != pedestal)) {
            return false;
        }
        return player.level().getBlockState(pos).getBlock() instanceof InfernalPedestalBlock;
    }
}
