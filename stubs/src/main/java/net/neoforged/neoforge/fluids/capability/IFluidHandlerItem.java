// Stand-in for NeoForge's IFluidHandlerItem: only the members this mod calls.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

/** A fluid handler for an item; the container may change as it is filled or drained. */
public interface IFluidHandlerItem extends IFluidHandler {
    /** The container item after the fills and drains so far. */
    ItemStack getContainer();
}
