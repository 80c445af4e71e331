// Stand-in for Minecraft's Enchantment: only the members this mod calls.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import net.minecraft.core.component.DataComponentType;

/** Stand-in: an enchantment is its name and the effect component types it carries. */
public record Enchantment(String name, Set<DataComponentType<?>> effects) {
    public boolean hasEffect(DataComponentType<?> type) {
        return effects.contains(type);
    }
}
