package com.fenralia.cable;

import com.fenralia.content.items.CableUpgradeItem;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/** The one slot of a cable that holds its upgrade item; the item sets the cable's limits. */
public class UpgradeSlot extends ItemStackHandler {

    private final Runnable changed;

    /** The runnable is told of every change to the slot, e.g. to mark the cable for saving. */
    public UpgradeSlot(Runnable changed) {
        // A single slot, always index 0.
        super(1);
        this.changed = changed;
    }

    /** The tier of the upgrade in the slot, NONE when it is empty. */
    public CableUpgrade upgrade() {
        return CableUpgrade.of(this.getStackInSlot(0));
    }

    @Override
    public int getSlotLimit(int slot) {
        // A cable takes a single upgrade item, and only upgrade items are accepted.
        return 1;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Any item that is not an upgrade item is refused.
        return stack.getItem() instanceof CableUpgradeItem;
    }

    @Override
    protected void onContentsChanged(int slot) {
        // This also runs for setStackInSlot, as when a broken cable empties the slot.
        this.changed.run();
    }
}
