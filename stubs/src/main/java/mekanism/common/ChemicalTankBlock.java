// Stand-in for Mekanism's chemical tank block: a plain block whose block entity holds one tank.
package mekanism.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block holding one tank of chemical. */
public class ChemicalTankBlock extends Block implements EntityBlock {
    public ChemicalTankBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChemicalTankBlockEntity(pos, state);
    }
}
