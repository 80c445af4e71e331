// Stand-in for Curios' inventory of an entity: the slots of each slot type, by type id.
package top.theillusivec4.curios.common;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforge.items.ItemStackHandler;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** One handler of item stacks per slot type, sized by the slot type. */
public final class CuriosInventory implements ICuriosItemHandler {
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    CuriosInventory(Map<String, Integer> slotTypes) {
        slotTypes.forEach((type, size) -> curios.put(type, new Stacks(size)));
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return curios;
    }

    /** The stacks of one slot type; what may go in is the wearer's side to check (CuriosApi.isStackValid). */
    private static final class Stacks extends ItemStackHandler implements IDynamicStackHandler, ICurioStacksHandler {
        /**
         * The size is fixed here, while Curios' dynamic handlers can grow and shrink.
         */
        Stacks(int size) {
            super(size);
        }

        @Override
        public IDynamicStackHandler getStacks() {
            return this;
        }
    }
}
