// Stand-in for Minecraft's LiquidBlock: only the members this mod calls. A source block of water or lava.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LiquidBlock extends Block {
    protected final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override
    protected MapCodec<LiquidBlock> codec() {
        return simpleCodec(properties -> new LiquidBlock(fluid, properties));
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // This stub ignores the state and always gives a source, unlike Minecraft's, which reads
        // the block's LEVEL property for flowing levels.
        return fluid.getSource().defaultFluidState();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }
}
