// Stand-in for Minecraft's CompoundContainer: only the members this mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Two containers seen as one, the first's slots before the second's (a double chest). */
public class CompoundContainer implements Container {
    private final Container container1;
    private final Container container2;

    public CompoundContainer(Container container1, Container container2) {
        this.container1 = container1;
        this.container2 = container2;
    }

    @Override
    public int getContainerSize() {
        return container1.getContainerSize() + container2.getContainerSize();
    }

    @Override
    public boolean isEmpty() {
        return container1.isEmpty() && container2.isEmpty();
    }

    private boolean inFirst(int slot) {
        return slot < container1.getContainerSize();
    }

    private int inSecond(int slot) {
        return slot - container1.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        return inFirst(slot) ? container1.getItem(slot) : container2.getItem(inSecond(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return inFirst(slot) ? container1.removeItem(slot, amount) : container2.removeItem(inSecond(slot), amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return inFirst(slot) ? container1.removeItemNoUpdate(slot) : container2.removeItemNoUpdate(inSecond(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (inFirst(slot)) {
            container1.setItem(slot, stack);
        } else {
            container2.setItem(inSecond(slot), stack);
        }
    }

    @Override
    public int getMaxStackSize() {
        return container1.getMaxStackSize();
    }

    @Override
    public void setChanged() {
        container1.setChanged();
        container2.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return container1.stillValid(player) && container2.stillValid(player);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return inFirst(slot) ? container1.canPlaceItem(slot, stack) : container2.canPlaceItem(inSecond(slot), stack);
    }

    @Override
    public void clearContent() {
        container1.clearContent();
        container2.clearContent();
    }
}
