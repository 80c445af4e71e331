/*
 * Wraps each of a player's Curios slot types in a Worn handler, keyed by type in the order Curios
 * reports them. A player without a curios inventory gets an empty map. Worn caps each slot at one
 * item and accepts inserts only into empty slots, and only for stacks that both the slot and the
 * curio accept. It refuses extraction of bound items, and for non-creative players also of curios
 * that refuse to be unequipped.
 */
package com.fenralia.cable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;

/** Equipped curios slots exposed as item handlers. */
final class CuriosSlots {
    private CuriosSlots() {
    }

    /** The player's equipped curios keyed by slot type. */
    static Map<String, IItemHandlerModifiable> of(Player player) {
        // LinkedHashMap keeps the slot types in insertion order.
        Map<String, IItemHandlerModifiable> slots = new LinkedHashMap<>();
        CuriosApi.getCuriosInventory(player).ifPresent(curios -> curios.getCurios()
                .forEach((kind, handler) -> slots.put(kind, new Worn(handler.getStacks(), kind, player))));
        return slots;
    }

    /** One-item slots gated by the curio's own equip and unequip checks and by binding, so nothing is worn or
     * removed that the player couldn't equip or take off. */
    private record Worn(IItemHandlerModifiable stacks, String kind, Player player) implements IItemHandlerModifiable {
        private SlotContext context(int slot) {
            // Context for the wrapped stacks' slot, marked as a non-cosmetic, visible slot.
            return new SlotContext(kind, player, slot, false, true);
        }

        private boolean mayWear(int slot, ItemStack stack) {
            SlotContext context = context(slot);
            // Both Curios' slot validation and the curio's own canEquip must pass; an item without
            // a curio only needs the slot check.
            return CuriosApi.isStackValid(context, stack)
                    && CuriosApi.getCurio(stack).map(curio -> curio.canEquip(context)).orElse(true);
        }

        @Override
        public int getSlots() {
            return stacks.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks.getStackInSlot(slot);
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            stacks.setStackInSlot(slot, stack);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Moves a single item into an empty slot. If it succeeds, the stack minus one is
            // returned; otherwise the original stack comes back untouched. For example, inserting
            // three rings into an empty slot leaves two, and a second insert into the now-filled
            // slot returns all two.
            return !stack.isEmpty() && stacks.getStackInSlot(slot).isEmpty() && mayWear(slot, stack)
                    ? stacks.insertItem(slot, stack.copyWithCount(1), simulate).isEmpty()
                            ? stack.copyWithCount(stack.getCount() - 1) : stack
                    : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack held = stacks.getStackInSlot(slot);
            // Extraction yields nothing from an empty slot or a bound item, whether or not the
            // player is in creative. For a non-creative player it also yields nothing when the
            // curio's canUnequip refuses; creative players skip only that unequip check.
            return held.isEmpty() || PlayerInventory.bound(held, player) || !player.isCreative()
                            && !CuriosApi.getCurio(held).map(curio -> curio.canUnequip(context(slot))).orElse(true)
                    ? ItemStack.EMPTY
                    : stacks.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            // Reports 1 whatever the wrapped handler allows, matching the single-item inserts.
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Combines the wear checks with the wrapped handler's own validity.
            return mayWear(slot, stack) && stacks.isItemValid(slot, stack);
        }
    }
}
