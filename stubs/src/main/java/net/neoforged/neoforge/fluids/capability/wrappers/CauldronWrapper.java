// Stand-in for NeoForge's CauldronWrapper: only the members this mod calls.
package net.neoforged.neoforge.fluids.capability.wrappers;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * A cauldron as a one-tank fluid handler of one bucket: an empty cauldron takes a whole bucket of
 * water or lava, and only a full cauldron gives its bucket back; the block changes with its content.
 */
public class CauldronWrapper implements IFluidHandler {
    /**
     * Only water and lava count in this stub; NeoForge instead looks a fluid up among the
     * registered cauldron contents, so a fluid that another mod registers for a cauldron is
     * accepted there but not here.
     */
    private static final int BUCKET = 1000;
    private final Level level;
    private final BlockPos pos;

    public CauldronWrapper(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos.immutable();
    }

    private static Fluid fluidOf(BlockState state) {
        return state.is(Blocks.WATER_CAULDRON) ? Fluids.WATER : state.is(Blocks.LAVA_CAULDRON) ? Fluids.LAVA : Fluids.EMPTY;
    }

    /** Levels filled out of the most (3 for water, 1 for lava). */
    private static int filled(BlockState state) {
        return state.is(Blocks.WATER_CAULDRON) ? state.getValue(LayeredCauldronBlock.LEVEL)
                : state.is(Blocks.LAVA_CAULDRON) ? LayeredCauldronBlock.MAX_FILL_LEVEL : 0;
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        BlockState state = level.getBlockState(pos);
        Fluid fluid = fluidOf(state);
        return fluid == Fluids.EMPTY ? FluidStack.EMPTY
                : new FluidStack(fluid, BUCKET * filled(state) / LayeredCauldronBlock.MAX_FILL_LEVEL);
    }

    @Override
    public int getTankCapacity(int tank) {
        return BUCKET;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return stack.is(Fluids.WATER) || stack.is(Fluids.LAVA);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.getAmount() < BUCKET || !isFluidValid(0, resource) || !level.getBlockState(pos).is(Blocks.CAULDRON)) {
            return 0;
        }
        if (action.execute()) {
            level.setBlockAndUpdate(pos, resource.is(Fluids.WATER)
                    ? Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, LayeredCauldronBlock.MAX_FILL_LEVEL)
                    : Blocks.LAVA_CAULDRON.defaultBlockState());
        }
        return BUCKET;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        return resource.is(fluidOf(level.getBlockState(pos))) ? drain(resource.getAmount(), action) : FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        BlockState state = level.getBlockState(pos);
        Fluid fluid = fluidOf(state);
        if (maxDrain < BUCKET || fluid == Fluids.EMPTY || filled(state) != LayeredCauldronBlock.MAX_FILL_LEVEL) {
            return FluidStack.EMPTY;
        }
        if (action.execute()) {
            level.setBlockAndUpdate(pos, Blocks.CAULDRON.defaultBlockState());
        }
        return new FluidStack(fluid, BUCKET);
    }
}
