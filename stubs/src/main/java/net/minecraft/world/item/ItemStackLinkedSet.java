// Stand-in for Minecraft's ItemStackLinkedSet: only the members this mod calls.
package net.minecraft.world.item;

import it.unimi.dsi.fastutil.Hash;
import org.jetbrains.annotations.Nullable;

public class ItemStackLinkedSet {
    /** Stacks are equal when item and components are equal; the count is ignored. */
    public static final Hash.Strategy<? super ItemStack> TYPE_AND_TAG = new Hash.Strategy<ItemStack>() {
        @Override
        public int hashCode(@Nullable ItemStack stack) {
            return ItemStack.hashItemAndComponents(stack);
        }

        @Override
        public boolean equals(@Nullable ItemStack a, @Nullable ItemStack b) {
            return a == b || a != null && b != null && a.isEmpty() == b.isEmpty() && ItemStack.isSameItemSameComponents(a, b);
        }
    };
}
