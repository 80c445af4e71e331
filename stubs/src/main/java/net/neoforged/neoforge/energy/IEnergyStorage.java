// Stand-in for NeoForge's IEnergyStorage: only the members this mod calls.
package net.neoforged.neoforge.energy;

/** Something holding Forge Energy (FE). */
public interface IEnergyStorage {
    /** Adds up to toReceive; returns how much was (or, simulating, would be) accepted. */
    int receiveEnergy(int toReceive, boolean simulate);

    /** Removes up to toExtract; returns how much was (or, simulating, would be) removed. */
    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
