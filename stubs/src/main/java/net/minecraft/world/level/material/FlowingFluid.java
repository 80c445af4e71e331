// Stand-in for Minecraft's FlowingFluid: only the members this mod calls (water and lava, still or flowing).
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;

public class FlowingFluid extends Fluid {
    private final boolean source;
    private final Supplier<FlowingFluid> other;
    private final Supplier<Block> block;

    FlowingFluid(boolean source, ResourceLocation bucket, FluidType type, Supplier<FlowingFluid> other, Supplier<Block> block) {
        super(bucket, type);
        this.source = source;
        this.other = other;
        this.block = block;
    }

    public Fluid getSource() {
        return source ? this : other.get();
    }

    @Override
    public boolean isSource(FluidState state) {
        return source;
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        // The fluid state's amount is ignored and the block's default state comes back, unlike
        // Minecraft, which sets the liquid block's level from the fluid state.
        return block.get().defaultBlockState();
    }
}
