// Stand-in for NeoForge's PlayerArmorInvWrapper: only the members this mod calls.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.entity.player.Inventory;

/** The player's 4 armour slots (feet, legs, chest, head). The stand-in does not check the piece's equipment slot. */
public class PlayerArmorInvWrapper extends RangedWrapper {
    public PlayerArmorInvWrapper(Inventory inv) {
        super(new InvWrapper(inv), inv.items.size(), inv.items.size() + inv.armor.size());
    }
}
