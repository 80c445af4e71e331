// Stand-in for Minecraft's ComposterBlock: only the members this mod calls (its fill level 0..8; 8 holds bone meal).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A composter with a fill level from 0 to 8 that gives out bone meal through a worldly container;
 * unlike Minecraft, it has no scheduled tick that ripens level 7 into 8 and no use action.
 */
public class ComposterBlock extends Block implements net.minecraft.world.WorldlyContainerHolder {
    public static final int READY = 8;
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_COMPOSTER;

    public ComposterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LEVEL, 0));
    }

    @Override
    protected MapCodec<ComposterBlock> codec() {
        return simpleCodec(ComposterBlock::new);
    }

    /**
     * A full composter gives one bone meal from below, and empties once it is taken. No compostable
     * items are in the stand-in, so nothing goes in from above.
     */
    @Override
    public net.minecraft.world.WorldlyContainer getContainer(BlockState state, net.minecraft.world.level.LevelAccessor level,
            net.minecraft.core.BlockPos pos) {
        if (state.getValue(LEVEL) == READY) {
            return new OutputContainer(state, level, pos);
        }
        return new OutputContainer(null, level, pos);
    }

    /** The bone meal of a full composter (or, with no state, no slot at all). */
    static class OutputContainer extends net.minecraft.world.SimpleContainer implements net.minecraft.world.WorldlyContainer {
        @org.jetbrains.annotations.Nullable
        private final BlockState state;
        private final net.minecraft.world.level.LevelAccessor level;
        private final net.minecraft.core.BlockPos pos;
        private boolean changed;

        OutputContainer(@org.jetbrains.annotations.Nullable BlockState state, net.minecraft.world.level.LevelAccessor level,
                net.minecraft.core.BlockPos pos) {
            super(state == null ? new net.minecraft.world.item.ItemStack[0]
                    : new net.minecraft.world.item.ItemStack[] {new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BONE_MEAL)});
            this.state = state;
            this.level = level;
            this.pos = pos;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public int[] getSlotsForFace(net.minecraft.core.Direction side) {
            return state != null && side == net.minecraft.core.Direction.DOWN ? new int[] {0} : new int[0];
        }

        @Override
        public boolean canPlaceItemThroughFace(int slot, net.minecraft.world.item.ItemStack stack,
                @org.jetbrains.annotations.Nullable net.minecraft.core.Direction side) {
            return false;
        }

        @Override
        public boolean canTakeItemThroughFace(int slot, net.minecraft.world.item.ItemStack stack, net.minecraft.core.Direction side) {
            return state != null && !changed && side == net.minecraft.core.Direction.DOWN
                    && stack.is(net.minecraft.world.item.Items.BONE_MEAL);
        }

        @Override
        public void setChanged() {
            // Minecraft empties the composter with the same block update but also emits a block
            // change game event, which this stub does not.
            if (state != null && !changed) {
                level.setBlock(pos, state.setValue(LEVEL, 0), Block.UPDATE_ALL);
                changed = true;
            }
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }
}
