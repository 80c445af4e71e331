// Stand-in for NeoForge's PlayerArmorInvWrapper: only the members this mod calls.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The player's 4 armour slots (feet, legs, chest, head); each takes only what is worn there. */
public class PlayerArmorInvWrapper extends RangedWrapper {
    private static final int HEAD = 3;

    public PlayerArmorInvWrapper(Inventory inv) {
        super(new InvWrapper(inv), inv.items.size(), inv.items.size() + inv.armor.size());
    }

    /** The slot the item is worn in, or -1: of the game's items here only the player head is worn, on the head. */
    private static int wornIn(ItemStack stack) {
        // NeoForge accepts any item equippable in the slot; here only player heads fit.
        return stack.is(Items.PLAYER_HEAD) ? HEAD : -1;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return wornIn(stack) == slot ? super.insertItem(slot, stack, simulate) : stack;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return wornIn(stack) == slot && super.isItemValid(slot, stack);
    }
}
