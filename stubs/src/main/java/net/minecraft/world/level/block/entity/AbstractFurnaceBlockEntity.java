// Stand-in for Minecraft's AbstractFurnaceBlockEntity: only the members this mod calls. Input, fuel and result slots with sided access.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    protected static final int SLOT_INPUT = 0;
    protected static final int SLOT_FUEL = 1;
    protected static final int SLOT_RESULT = 2;
    private static final int[] SLOTS_FOR_UP = {SLOT_INPUT};
    private static final int[] SLOTS_FOR_DOWN = {SLOT_RESULT, SLOT_FUEL};
    private static final int[] SLOTS_FOR_SIDES = {SLOT_FUEL};

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 3);
    }

    /** Ticks the fuel still burns, and the progress of the item cooking. */
    int litTime;
    int cookingProgress;
    int cookingTotalTime;

    public boolean isLit() {
        return litTime > 0;
    }

    /** Burn ticks of a fuel: coal and charcoal 1600, logs, wood and planks 300, a stick 100. */
    public static int getBurnDuration(ItemStack stack) {
        String id = idOf(stack);
        if (!isFuel(stack)) {
            return 0;
        }
        return switch (id) {
            case "coal", "charcoal" -> 1600;
            case "coal_block" -> 16000;
            case "lava_bucket" -> 20000;
            case "blaze_rod" -> 2400;
            case "stick" -> 100;
            default -> 300;
        };
    }

    /** The smelting recipe for the input, from the loaded recipes. */
    private static net.minecraft.world.item.crafting.@Nullable RecipeHolder<? extends net.minecraft.world.item.crafting.AbstractCookingRecipe>
            recipeFor(net.minecraft.world.level.Level level, ItemStack input) {
        if (input.isEmpty()) {
            return null;
        }
        return level.getRecipeManager().getRecipeFor(net.minecraft.world.item.crafting.RecipeType.SMELTING,
                new net.minecraft.world.item.crafting.SingleRecipeInput(input), level).orElse(null);
    }

    /** Whether the result of the recipe fits into the result slot. */
    private boolean canBurn(net.minecraft.world.level.Level level,
            net.minecraft.world.item.crafting.@Nullable RecipeHolder<? extends net.minecraft.world.item.crafting.AbstractCookingRecipe> recipe) {
        if (recipe == null || items.get(SLOT_INPUT).isEmpty()) {
            return false;
        }
        ItemStack made = recipe.value().assemble(new net.minecraft.world.item.crafting.SingleRecipeInput(items.get(SLOT_INPUT)),
                level.registryAccess());
        if (made.isEmpty()) {
            return false;
        }
        ItemStack result = items.get(SLOT_RESULT);
        if (result.isEmpty()) {
            return true;
        }
        return ItemStack.isSameItemSameComponents(result, made)
                && result.getCount() + made.getCount() <= getMaxStackSize(result);
    }

    /** One tick: fuel burns down, a new fuel is lit while there is something to cook, and a cooked item moves to the result. */
    public static void serverTick(net.minecraft.world.level.Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        boolean wasLit = furnace.isLit();
        boolean changed = false;
        if (furnace.isLit()) {
            furnace.litTime--;
        }
        ItemStack fuel = furnace.items.get(SLOT_FUEL);
        ItemStack input = furnace.items.get(SLOT_INPUT);
        if (furnace.isLit() || !fuel.isEmpty() && !input.isEmpty()) {
            var recipe = recipeFor(level, input);
            if (!furnace.isLit() && furnace.canBurn(level, recipe)) {
                furnace.litTime = getBurnDuration(fuel);
                if (furnace.isLit()) {
                    changed = true;
                    if (idOf(fuel).equals("lava_bucket")) {
                        // Minecraft leaves the empty bucket in the fuel slot after lava is used;
                        // this stub clears the slot instead.
                        furnace.items.set(SLOT_FUEL, ItemStack.EMPTY);
                    } else {
                        fuel.shrink(1);
                    }
                }
            }
            if (furnace.isLit() && furnace.canBurn(level, recipe)) {
                furnace.cookingTotalTime = recipe.value().getCookingTime();
                furnace.cookingProgress++;
                if (furnace.cookingProgress >= furnace.cookingTotalTime) {
                    furnace.cookingProgress = 0;
                    ItemStack made = recipe.value().assemble(new net.minecraft.world.item.crafting.SingleRecipeInput(input),
                            level.registryAccess());
                    ItemStack result = furnace.items.get(SLOT_RESULT);
                    if (result.isEmpty()) {
                        furnace.items.set(SLOT_RESULT, made.copy());
                    } else {
                        result.grow(made.getCount());
                    }
                    // Minecraft also turns an empty bucket in the fuel slot into a water bucket
                    // when a wet sponge dries, and records the recipe for experience; this stub
                    // does neither.
                    input.shrink(1);
                    changed = true;
                }
            } else {
                furnace.cookingProgress = 0;
            }
        } else if (furnace.cookingProgress > 0) {
            furnace.cookingProgress = Math.max(0, furnace.cookingProgress - 2);
        }
        if (wasLit != furnace.isLit()) {
            changed = true;
            state = state.setValue(net.minecraft.world.level.block.FurnaceBlock.LIT, furnace.isLit());
            level.setBlock(pos, state, 3);
        }
        if (changed) {
            furnace.setChanged();
        }
    }

    /** A different item put into the input starts its cooking over. */
    @Override
    public void setItem(int slot, ItemStack stack) {
        ItemStack old = items.get(slot);
        boolean same = !stack.isEmpty() && ItemStack.isSameItemSameComponents(old, stack);
        super.setItem(slot, stack);
        if (slot == SLOT_INPUT && !same) {
            cookingProgress = 0;
        }
    }

    @Override
    protected void loadAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Minecraft also keeps the full burn length and the recipes used; this stub loads and
        // saves only these three counters.
        litTime = tag.getShort("BurnTime");
        cookingProgress = tag.getShort("CookTime");
        cookingTotalTime = tag.getShort("CookTimeTotal");
    }

    @Override
    protected void saveAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putShort("BurnTime", (short) litTime);
        tag.putShort("CookTime", (short) cookingProgress);
        tag.putShort("CookTimeTotal", (short) cookingTotalTime);
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return side == Direction.DOWN ? SLOTS_FOR_DOWN : side == Direction.UP ? SLOTS_FOR_UP : SLOTS_FOR_SIDES;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        return canPlaceItem(slot, stack);
    }

    /** From below only the results and empty buckets (left from lava fuel) come out. */
    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return side != Direction.DOWN || slot != SLOT_FUEL || stack.is(Items.WATER_BUCKET) || idOf(stack).equals("bucket");
    }

    /** Nothing goes into the result slot; the fuel slot takes fuel (or an empty bucket when it is empty). */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == SLOT_RESULT) {
            return false;
        }
        if (slot != SLOT_FUEL) {
            return true;
        }
        return isFuel(stack) || (idOf(stack).equals("bucket") && !idOf(items.get(SLOT_FUEL)).equals("bucket"));
    }

    /** Whether the stack burns in a furnace: the common vanilla fuels, by item id. */
    public static boolean isFuel(ItemStack stack) {
        String id = idOf(stack);
        // Only these ids count here, and idOf makes any non-minecraft item fail; Minecraft's fuel
        // list has many more, such as wooden slabs and wool, and admits modded fuels.
        return id.equals("coal") || id.equals("charcoal") || id.equals("coal_block") || id.equals("lava_bucket")
                || id.equals("blaze_rod") || id.equals("stick") || id.endsWith("_planks") || id.endsWith("_log")
                || id.endsWith("_wood");
    }

    static String idOf(ItemStack stack) {
        if (stack.isEmpty()) {
            return "";
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id == null || !id.getNamespace().equals("minecraft") ? "" : id.getPath();
    }
}
