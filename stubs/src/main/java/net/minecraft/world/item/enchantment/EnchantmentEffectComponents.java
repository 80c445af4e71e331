// Stand-in for Minecraft's EnchantmentEffectComponents: only the members this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;

public interface EnchantmentEffectComponents {
    /** Marks an enchantment (curse of binding) that keeps worn armour from being taken off. */
    DataComponentType<Boolean> PREVENT_ARMOR_CHANGE = DataComponentType.<Boolean>builder().build();
}
