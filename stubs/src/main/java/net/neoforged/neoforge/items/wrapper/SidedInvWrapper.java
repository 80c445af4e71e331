// Stand-in for NeoForge's SidedInvWrapper: only the members this mod calls.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.Nullable;

/** The slots a sided container offers on one face, numbered from 0, with the face's rules for putting in and taking out. */
public class SidedInvWrapper implements IItemHandlerModifiable {
    private final WorldlyContainer inv;
    @Nullable
    private final Direction side;

    public SidedInvWrapper(WorldlyContainer inv, @Nullable Direction side) {
        this.inv = inv;
        this.side = side;
    }

    private int[] slots() {
        return inv.getSlotsForFace(side == null ? Direction.UP : side);
    }

    /** The container's slot behind the handler's slot, or -1. */
    private int slot(int slot) {
        int[] slots = slots();
        return slot < 0 || slot >= slots.length ? -1 : slots[slot];
    }

    @Override
    public int getSlots() {
        return slots().length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        int at = slot(slot);
        return at < 0 ? ItemStack.EMPTY : inv.getItem(at);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        int at = slot(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        if (at < 0 || !inv.canPlaceItemThroughFace(at, stack, side) || !inv.canPlaceItem(at, stack)) return stack;
        ItemStack existing = inv.getItem(at);
        int limit = inv.getMaxStackSize(stack);
        if (!existing.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(stack, existing)) return stack;
            limit -= existing.getCount();
        }
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.getCount());
        if (!simulate) {
            inv.setItem(at, existing.isEmpty() ? stack.copyWithCount(moved) : existing.copyWithCount(existing.getCount() + moved));
            inv.setChanged();
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int at = slot(slot);
        if (amount == 0 || at < 0) return ItemStack.EMPTY;
        ItemStack existing = inv.getItem(at);
        if (existing.isEmpty() || (side != null && !inv.canTakeItemThroughFace(at, existing, side))) return ItemStack.EMPTY;
        int taken = Math.min(amount, Math.min(existing.getCount(), existing.getMaxStackSize()));
        if (!simulate) {
            inv.setItem(at, taken == existing.getCount() ? ItemStack.EMPTY : existing.copyWithCount(existing.getCount() - taken));
            inv.setChanged();
        }
        return existing.copyWithCount(taken);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        int at = slot(slot);
        if (at >= 0) inv.setItem(at, stack);
    }

    @Override
    public int getSlotLimit(int slot) {
        return inv.getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        int at = slot(slot);
        return at >= 0 && inv.canPlaceItemThroughFace(at, stack, side) && inv.canPlaceItem(at, stack);
    }
}
