/*
 * Draws something into a 16 by 16 slot at a given corner; sprite centers the image, and item
 * renders a fixed item stack.
 */
package com.fenralia.client.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Anything drawn into a 16 by 16 area: a centered sprite or an item. */
@FunctionalInterface
public interface Icon {
    void draw(GuiGraphics graphics, int x, int y);

    static Icon sprite(ResourceLocation sprite, int width, int height) {
        // Sprites are centered by halving the spare space. For example, an 8 by 8 sprite draws at
        // x + 4, y + 4.
        return (g, x, y) -> g.blitSprite(sprite, x + (16 - width) / 2, y + (16 - height) / 2, width, height);
    }

    static Icon item(ItemLike item) {
        // The stack is created once and reused on every draw.
        ItemStack stack = new ItemStack(item);
        return (g, x, y) -> g.renderItem(stack, x, y);
    }
}
