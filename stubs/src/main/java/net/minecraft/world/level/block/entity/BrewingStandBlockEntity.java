// Stand-in for Minecraft's BrewingStandBlockEntity: only the members this mod calls. Three bottles, an ingredient and fuel, with sided access.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class BrewingStandBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    private static final int INGREDIENT_SLOT = 3;
    private static final int FUEL_SLOT = 4;
    private static final int[] SLOTS_FOR_UP = {INGREDIENT_SLOT};
    private static final int[] SLOTS_FOR_DOWN = {0, 1, 2, INGREDIENT_SLOT};
    private static final int[] SLOTS_FOR_SIDES = {0, 1, 2, FUEL_SLOT};

    public BrewingStandBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BREWING_STAND, pos, state, 5);
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return side == Direction.UP ? SLOTS_FOR_UP : side == Direction.DOWN ? SLOTS_FOR_DOWN : SLOTS_FOR_SIDES;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        return canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot != INGREDIENT_SLOT || AbstractFurnaceBlockEntity.idOf(stack).equals("glass_bottle");
    }

    /** Blaze powder fuels; bottles go in the three bottle slots (one each). */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == FUEL_SLOT) {
            return AbstractFurnaceBlockEntity.idOf(stack).equals("blaze_powder");
        }
        if (slot == INGREDIENT_SLOT) {
            // The ingredient slot takes any item in this stub, unlike Minecraft, which accepts
            // only items that its potion brewing recipes list as ingredients.
            return true;
        }
        return getItem(slot).isEmpty() && (AbstractFurnaceBlockEntity.idOf(stack).equals("potion") || AbstractFurnaceBlockEntity.idOf(stack).equals("glass_bottle"));
    }
}
