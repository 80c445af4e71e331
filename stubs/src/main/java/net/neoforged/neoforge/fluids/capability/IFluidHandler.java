// Stand-in for NeoForge's IFluidHandler: only the members this mod calls.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

/** Tanks of fluid that can be filled and drained. */
public interface IFluidHandler {
    enum FluidAction {
        EXECUTE,
        SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }
    }

    int getTanks();

    /** The fluid in the tank; callers must not modify it. */
    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, FluidStack stack);

    /** Fills from the resource; returns the amount that was (or would be) filled. */
    int fill(FluidStack resource, FluidAction action);

    /** Drains fluid matching the resource (fluid and components), up to its amount. */
    FluidStack drain(FluidStack resource, FluidAction action);

    /** Drains up to maxDrain of whatever fluid is there. */
    FluidStack drain(int maxDrain, FluidAction action);
}
