// Stand-in for Minecraft's Ingredient: only the members this mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import org.jetbrains.annotations.Nullable;

/** Accepts stacks of the listed items, or of any item in a tag. */
public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);

    private final List<Item> items;
    @Nullable
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, @Nullable TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemLike::asItem).toList(), null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        // An empty stack never matches here, not even EMPTY, while in the game an empty ingredient
        // accepts exactly the empty stack.
        if (stack == null || stack.isEmpty()) return false;
        if (tag != null) return stack.is(tag);
        return items.contains(stack.getItem());
    }

    /** One stack per accepted item (tag members as the registry lists them now). */
    public ItemStack[] getItems() {
        List<ItemStack> stacks = new ArrayList<>();
        if (tag != null) {
            BuiltInRegistries.ITEM.getTag(tag).ifPresent(set -> set.stream().map(Holder::value).forEach(item -> stacks.add(new ItemStack(item))));
        } else {
            items.forEach(item -> stacks.add(new ItemStack(item)));
        }
        return stacks.toArray(ItemStack[]::new);
    }

    public boolean isEmpty() {
        return tag == null && items.isEmpty();
    }
}
