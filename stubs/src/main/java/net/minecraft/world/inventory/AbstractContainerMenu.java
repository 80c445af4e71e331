// Stand-in for Minecraft's AbstractContainerMenu: only the members this mod calls.
package net.minecraft.world.inventory;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    private final NonNullList<ItemStack> lastSlots = NonNullList.create();
    public final NonNullList<Slot> slots = NonNullList.create();
    private final NonNullList<ItemStack> remoteSlots = NonNullList.create();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private int stateId;
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    @Nullable
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> items = NonNullList.create();
        for (Slot slot : slots) items.add(slot.getItem());
        return items;
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    /** Sends every slot and the carried stack to the client copy. */
    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) remoteSlots.set(i, slots.get(i).getItem().copy());
        remoteCarried = getCarried().copy();
        // This stub has no data slots, so the data array is always empty. Minecraft sends its data
        // slot values here.
        if (synchronizer != null) synchronizer.sendInitialData(this, remoteSlots, remoteCarried, new int[0]);
    }

    /** Sends the slots (and carried stack) that changed since the last send. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack current = slots.get(i).getItem();
            // In Minecraft a change here is also reported to the menu's slot listeners. This stub
            // keeps no listeners and only stores the copy.
            if (!ItemStack.matches(lastSlots.get(i), current)) lastSlots.set(i, current.copy());
            if (!ItemStack.matches(remoteSlots.get(i), current)) {
                ItemStack copy = current.copy();
                remoteSlots.set(i, copy);
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, copy);
            }
        }
        if (!ItemStack.matches(getCarried(), remoteCarried)) {
            remoteCarried = getCarried().copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, remoteCarried.copy());
        }
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        doClick(slotId, button, clickType, player);
    }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.getInventory();
        // QUICK_CRAFT clicks fall through every branch and do nothing in this stub. In Minecraft
        // they spread the carried stack over the slots dragged across.
        if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            boolean primary = button == 0;
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!getCarried().isEmpty()) {
                    if (primary) {
                        player.drop(getCarried(), true);
                        setCarried(ItemStack.EMPTY);
                    } else {
                        player.drop(getCarried().split(1), true);
                    }
                }
            } else if (clickType == ClickType.QUICK_MOVE) {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            } else {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                ItemStack there = slot.getItem();
                ItemStack held = getCarried();
                if (there.isEmpty()) {
                    if (!held.isEmpty()) setCarried(slot.safeInsert(held, primary ? held.getCount() : 1));
                } else if (slot.mayPickup(player)) {
                    if (held.isEmpty()) {
                        int count = primary ? there.getCount() : (there.getCount() + 1) / 2;
                        Optional<ItemStack> taken = slot.tryRemove(count, Integer.MAX_VALUE, player);
                        taken.ifPresent(stack -> {
                            setCarried(stack);
                            slot.onTake(player, stack);
                        });
                    } else if (slot.mayPlace(held)) {
                        if (ItemStack.isSameItemSameComponents(there, held)) {
                            setCarried(slot.safeInsert(held, primary ? held.getCount() : 1));
                        } else if (held.getCount() <= slot.getMaxStackSize(held)) {
                            setCarried(there);
                            slot.setByPlayer(held);
                        }
                    } else if (ItemStack.isSameItemSameComponents(there, held)) {
                        Optional<ItemStack> taken = slot.tryRemove(there.getCount(),
                                held.getMaxStackSize() - held.getCount(), player);
                        taken.ifPresent(stack -> {
                            held.grow(stack.getCount());
                            slot.onTake(player, stack);
                        });
                    }
                }
                slot.setChanged();
            }
        } else if (clickType == ClickType.SWAP && (button >= 0 && button < 9 || button == Inventory.SLOT_OFFHAND)) {
            if (slotId < 0) return;
            Slot slot = slots.get(slotId);
            ItemStack held = inventory.getItem(button);
            ItemStack there = slot.getItem();
            if (held.isEmpty() && there.isEmpty()) return;
            if (held.isEmpty()) {
                if (slot.mayPickup(player)) {
                    inventory.setItem(button, there);
                    slot.setByPlayer(ItemStack.EMPTY);
                    slot.onTake(player, there);
                }
            } else if (there.isEmpty()) {
                if (slot.mayPlace(held)) {
                    int max = slot.getMaxStackSize(held);
                    if (held.getCount() > max) {
                        slot.setByPlayer(held.split(max));
                    } else {
                        inventory.setItem(button, ItemStack.EMPTY);
                        slot.setByPlayer(held);
                    }
                }
            } else if (slot.mayPickup(player) && slot.mayPlace(held)) {
                int max = slot.getMaxStackSize(held);
                if (held.getCount() > max) {
                    slot.setByPlayer(held.split(max));
                    slot.onTake(player, there);
                    if (!inventory.add(there)) player.drop(there, true);
                } else {
                    inventory.setItem(button, there);
                    slot.setByPlayer(held);
                    slot.onTake(player, there);
                }
            }
        } else if (clickType == ClickType.CLONE && player.hasInfiniteMaterials() && getCarried().isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem()) setCarried(slot.getItem().copyWithCount(slot.getItem().getMaxStackSize()));
        } else if (clickType == ClickType.THROW && getCarried().isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            int count = button == 0 ? 1 : slot.getItem().getCount();
            ItemStack thrown = slot.safeTake(count, Integer.MAX_VALUE, player);
            if (!thrown.isEmpty()) player.drop(thrown, true);
        } else if (clickType == ClickType.PICKUP_ALL && slotId >= 0) {
            Slot clicked = slots.get(slotId);
            ItemStack held = getCarried();
            if (held.isEmpty() || clicked.hasItem() && clicked.mayPickup(player)) return;
            int start = button == 0 ? 0 : slots.size() - 1;
            int step = button == 0 ? 1 : -1;
            for (int pass = 0; pass < 2; pass++) {
                for (int i = start; i >= 0 && i < slots.size() && held.getCount() < held.getMaxStackSize(); i += step) {
                    Slot slot = slots.get(i);
                    if (slot.hasItem() && canItemQuickReplace(slot, held, true) && slot.mayPickup(player)
                            && canTakeItemForPickAll(held, slot)) {
                        ItemStack there = slot.getItem();
                        if (pass != 0 || there.getCount() != there.getMaxStackSize()) {
                            ItemStack taken = slot.safeTake(there.getCount(), held.getMaxStackSize() - held.getCount(), player);
                            held.grow(taken.getCount());
                        }
                    }
                }
            }
        }
    }

    public static boolean canItemQuickReplace(@Nullable Slot slot, ItemStack stack, boolean stackSizeMatters) {
        boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem())) {
            return slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        }
        return empty;
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    /** Returns the carried stack to the player (or drops it) when the menu closes. */
    public void removed(Player player) {
        // This runs for any player here, client side too. Minecraft returns the carried stack only
        // for server players, and it tests for a disconnected player where this tests isRemoved.
        if (!getCarried().isEmpty()) {
            if (player.isAlive() && !player.isRemoved()) {
                player.getInventory().placeItemBackInInventory(getCarried());
            } else {
                player.drop(getCarried(), false);
            }
            setCarried(ItemStack.EMPTY);
        }
    }

    public void setItem(int slotId, int stateId, ItemStack stack) {
        getSlot(slotId).set(stack);
        this.stateId = stateId;
    }

    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public int getStateId() {
        return stateId;
    }

    /**
     * Moves the stack into slots startIndex (inclusive) to endIndex (exclusive): first onto
     * matching stacks, then into empty slots that accept it. Shrinks the stack by what moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        if (stack.isStackable()) {
            int i = reverseDirection ? endIndex - 1 : startIndex;
            while (!stack.isEmpty() && (reverseDirection ? i >= startIndex : i < endIndex)) {
                Slot slot = slots.get(i);
                ItemStack there = slot.getItem();
                if (!there.isEmpty() && ItemStack.isSameItemSameComponents(stack, there)) {
                    int max = slot.getMaxStackSize(there);
                    int total = there.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        there.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (there.getCount() < max) {
                        stack.shrink(max - there.getCount());
                        there.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            int i = reverseDirection ? endIndex - 1 : startIndex;
            while (reverseDirection ? i >= startIndex : i < endIndex) {
                Slot slot = slots.get(i);
                if (!slot.hasItem() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        return moved;
    }
}
