// Stand-in for NeoForge's ICapabilityInvalidationListener: only the members this mod calls.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityInvalidationListener {
    /** Told that capabilities at the watched position may have changed; false to stop listening. */
    boolean onInvalidate();
}
