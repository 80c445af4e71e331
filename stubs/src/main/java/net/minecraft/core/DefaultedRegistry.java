// Stand-in for Minecraft's DefaultedRegistry: only the members this mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

/** A registry whose lookups of unknown ids give its default entry (air, the empty fluid ...). */
public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
