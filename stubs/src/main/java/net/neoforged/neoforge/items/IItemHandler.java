// Stand-in for NeoForge's IItemHandler: only the members this mod calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/** Slots of items that can be inserted into and extracted from. */
public interface IItemHandler {
    int getSlots();

    /** The stack in the slot; callers must not modify it. */
    ItemStack getStackInSlot(int slot);

    /** Inserts the stack; returns what did not fit. The given stack is not modified. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Extracts up to amount; returns what was taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
