// Stand-in for Mekanism's ChemicalStack: only the members this mod calls.
package mekanism.api.chemical;

import mekanism.api.MekanismAPI;

import net.minecraft.core.Holder;

/** An amount of one chemical. */
public final class ChemicalStack {
    public static final ChemicalStack EMPTY = new ChemicalStack((Chemical) null, 0);

    private final Chemical chemical;
    private long amount;

    public ChemicalStack(Holder<Chemical> chemical, long amount) {
        this(chemical.value(), amount);
    }

    public ChemicalStack(Chemical chemical, long amount) {
        this.chemical = chemical;
        this.amount = amount;
    }

    public Chemical getChemical() {
        return isEmpty() ? MekanismAPI.EMPTY_CHEMICAL : chemical;
    }

    public long getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(long amount) {
        if (this == EMPTY) throw new IllegalStateException("Can't modify the empty stack.");
        this.amount = amount;
    }

    public void grow(long amount) {
        setAmount(this.amount + amount);
    }

    public boolean isEmpty() {
        return this == EMPTY || chemical == null || chemical.isEmptyType() || amount <= 0;
    }

    public boolean isSameChemical(ChemicalStack other) {
        return getChemical() == other.getChemical();
    }

    public ChemicalStack copy() {
        return isEmpty() ? EMPTY : new ChemicalStack(chemical, amount);
    }

    public ChemicalStack copyWithAmount(long amount) {
        return isEmpty() || amount <= 0 ? EMPTY : new ChemicalStack(chemical, amount);
    }

    @Override
    public String toString() {
        return "[" + getAmount() + " " + getChemical() + "]";
    }
}
