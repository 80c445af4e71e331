// Stand-in for Mekanism's IChemicalHandler: only the members this mod calls.
package mekanism.api.chemical;

import mekanism.api.Action;

/** Tanks of chemicals, with insertion and extraction by tank or across all tanks. */
public interface IChemicalHandler {
    int getChemicalTanks();

    ChemicalStack getChemicalInTank(int tank);

    boolean isValid(int tank, ChemicalStack stack);

    /** Returns what did not fit. */
    ChemicalStack insertChemical(int tank, ChemicalStack stack, Action action);

    /** Returns what was taken. */
    ChemicalStack extractChemical(int tank, long amount, Action action);

    /** Fills tanks already holding this chemical first, then empty ones; returns what did not fit. */
    default ChemicalStack insertChemical(ChemicalStack stack, Action action) {
        ChemicalStack left = stack;
        for (int pass = 0; pass < 2; pass++) {
            for (int tank = 0; tank < getChemicalTanks() && !left.isEmpty(); tank++) {
                ChemicalStack held = getChemicalInTank(tank);
                boolean fits = pass == 0 ? !held.isEmpty() && held.isSameChemical(left) : held.isEmpty();
                if (fits) left = insertChemical(tank, left, action);
            }
        }
        return left.isEmpty() ? ChemicalStack.EMPTY : left;
    }

    /** Takes up to the amount of the chemical in the first non-empty tank, from every tank holding it. */
    default ChemicalStack extractChemical(long amount, Action action) {
        for (int tank = 0; tank < getChemicalTanks(); tank++) {
            ChemicalStack held = getChemicalInTank(tank);
            if (!held.isEmpty()) return extractChemical(held.copyWithAmount(amount), action);
        }
        return ChemicalStack.EMPTY;
    }

    /** Takes up to the stack's amount of its chemical, from every tank holding it. */
    default ChemicalStack extractChemical(ChemicalStack stack, Action action) {
        if (stack.isEmpty()) return ChemicalStack.EMPTY;
        ChemicalStack taken = ChemicalStack.EMPTY;
        long wanted = stack.getAmount();
        for (int tank = 0; tank < getChemicalTanks() && wanted > 0; tank++) {
            if (!getChemicalInTank(tank).isSameChemical(stack)) continue;
            ChemicalStack got = extractChemical(tank, wanted, action);
            if (got.isEmpty() || !got.isSameChemical(stack)) continue;
            if (taken.isEmpty()) taken = got.copy();
            else taken.grow(got.getAmount());
            wanted -= got.getAmount();
        }
        return taken;
    }
}
