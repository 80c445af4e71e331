// Stand-in for NeoForge's PlayerMainInvWrapper: only the members this mod calls.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.entity.player.Inventory;

/** The player's 36 main slots (hotbar first). */
public class PlayerMainInvWrapper extends RangedWrapper {
    /**
     * Unlike NeoForge, inserting here adds no pickup animation or menu update.
     */
    public PlayerMainInvWrapper(Inventory inv) {
        super(new InvWrapper(inv), 0, inv.items.size());
    }
}
