// Stand-in for NeoForge's SidedInvWrapper: only the members this mod calls.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The slots a sided container offers on one face, numbered from 0, with the face's rules for putting
 * in and taking out; moving items in the container's own slot is the plain wrapper's work.
 */
public class SidedInvWrapper extends InvWrapper {
    private final WorldlyContainer inv;
    @Nullable
    private final Direction side;

    public SidedInvWrapper(WorldlyContainer inv, @Nullable Direction side) {
        super(inv);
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
        if (at < 0 || !inv.canPlaceItemThroughFace(at, stack, side)) return stack;
        return super.insertItem(at, stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int at = slot(slot);
        if (at < 0) return ItemStack.EMPTY;
        ItemStack existing = inv.getItem(at);
        if (side != null && !existing.isEmpty() && !inv.canTakeItemThroughFace(at, existing, side)) return ItemStack.EMPTY;
        return super.extractItem(at, amount, simulate);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        int at = slot(slot);
        if (at >= 0) inv.setItem(at, stack);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        int at = slot(slot);
        return at >= 0 && inv.canPlaceItemThroughFace(at, stack, side) && super.isItemValid(at, stack);
    }
}
