// Stand-in for Minecraft's DefaultedRegistry: only the members this mod calls.
package net.minecraft.core;

/** A registry whose lookups of unknown ids give its default entry (air, the empty fluid ...). */
public interface DefaultedRegistry<T> extends Registry<T> {
}
