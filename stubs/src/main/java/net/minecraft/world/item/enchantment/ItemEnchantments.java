// Stand-in for Minecraft's ItemEnchantments: only the members this mod calls.
package net.minecraft.world.item.enchantment;

import java.util.Map;
import java.util.Set;

/** The enchantments on a stack with their levels. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    /**
     * The keys here are plain Enchantment records, while Minecraft keys the levels by
     * Holder<Enchantment>.
     */
    private final Map<Enchantment, Integer> enchantments;

    public ItemEnchantments(Map<Enchantment, Integer> enchantments) {
        this.enchantments = Map.copyOf(enchantments);
    }

    public Set<Enchantment> keySet() {
        return enchantments.keySet();
    }

    public int size() {
        return enchantments.size();
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other == this || other instanceof ItemEnchantments e && enchantments.equals(e.enchantments);
    }

    @Override
    public int hashCode() {
        return enchantments.hashCode();
    }
}
