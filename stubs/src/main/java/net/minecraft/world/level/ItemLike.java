// Stand-in for Minecraft's ItemLike: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Something that stands for an item: an item itself, or a block with its item. */
public interface ItemLike {
    Item asItem();
}
