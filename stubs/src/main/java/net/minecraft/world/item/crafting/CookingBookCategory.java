// Stand-in for Minecraft's CookingBookCategory: only the members this mod calls.
package net.minecraft.world.item.crafting;

public enum CookingBookCategory {
    FOOD,
    BLOCKS,
    MISC
}
