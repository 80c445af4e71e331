// Stand-in for Minecraft's HolderLookup: only the members this mod calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;

public interface HolderLookup<T> extends HolderGetter<T> {
    /** Lookups by registry key; what save and load code gets to reach registries. */
    interface Provider {
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
