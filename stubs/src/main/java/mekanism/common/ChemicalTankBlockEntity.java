// Stand-in for Mekanism's chemical tank block entity: one tank that takes and gives any one chemical at a time.
package mekanism.common;

import mekanism.api.Action;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** One tank of {@link #CAPACITY}: it takes more of what it holds, or anything while empty, and gives what it holds. */
public class ChemicalTankBlockEntity extends BlockEntity implements IChemicalHandler {
    public static final long CAPACITY = 64_000;

    private ChemicalStack stored = ChemicalStack.EMPTY;

    public ChemicalTankBlockEntity(BlockPos pos, BlockState state) {
        super(MekanismStandIn.CHEMICAL_TANK_ENTITY.get(), pos, state);
    }

    @Override
    public int getChemicalTanks() {
        return 1;
    }

    @Override
    public ChemicalStack getChemicalInTank(int tank) {
        return tank == 0 ? stored : ChemicalStack.EMPTY;
    }

    @Override
    public boolean isValid(int tank, ChemicalStack stack) {
        return tank == 0 && !stack.isEmpty();
    }

    @Override
    public ChemicalStack insertChemical(int tank, ChemicalStack stack, Action action) {
        if (!isValid(tank, stack) || !stored.isEmpty() && !stored.isSameChemical(stack)) return stack;
        long taken = Math.min(stack.getAmount(), CAPACITY - stored.getAmount());
        if (taken <= 0) return stack;
        if (action.execute()) {
            stored = stack.copyWithAmount(stored.getAmount() + taken);
            setChanged();
        }
        return stack.copyWithAmount(stack.getAmount() - taken);
    }

    @Override
    public ChemicalStack extractChemical(int tank, long amount, Action action) {
        if (tank != 0 || stored.isEmpty() || amount <= 0) return ChemicalStack.EMPTY;
        ChemicalStack taken = stored.copyWithAmount(Math.min(amount, stored.getAmount()));
        if (action.execute()) {
            stored = stored.copyWithAmount(stored.getAmount() - taken.getAmount());
            setChanged();
        }
        return taken;
    }
}
