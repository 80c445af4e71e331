// Stand-in for Mekanism's Action: only the members this mod calls.
package mekanism.api;

/** Whether a handler call really happens or is only tried. */
public enum Action {
    EXECUTE,
    SIMULATE;

    public boolean execute() {
        return this == EXECUTE;
    }
}
