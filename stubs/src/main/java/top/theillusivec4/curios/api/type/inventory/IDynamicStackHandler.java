// Stand-in for Curios' IDynamicStackHandler: only the members this mod calls.
package top.theillusivec4.curios.api.type.inventory;

import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** The item stacks of a curio slot type. */
public interface IDynamicStackHandler extends IItemHandlerModifiable {
}
