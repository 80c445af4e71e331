// Stand-in for Curios' ICurio: only the members this mod calls.
package top.theillusivec4.curios.api.type.capability;

import top.theillusivec4.curios.api.SlotContext;

/** A worn item's curio behaviour. */
public interface ICurio {
    default boolean canEquip(SlotContext context) {
        return true;
    }

    default boolean canUnequip(SlotContext context) {
        return true;
    }
}
