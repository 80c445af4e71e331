// Stand-in for Minecraft's RegistryOps: only the members this mod calls.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

/** Ops that also carry the registries, for codecs that write registry entries. */
public class RegistryOps<T> extends DelegatingOps<T> {
    private final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        super(delegate);
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> ops ? ops.delegate : delegate, registries);
    }

    public <U> RegistryOps<U> withParent(DynamicOps<U> parent) {
        return parent == delegate ? (RegistryOps<U>) (RegistryOps<?>) this : create(parent, registries);
    }

    public <E> Optional<HolderGetter<E>> getter(net.minecraft.resources.ResourceKey<? extends Registry<? extends E>> key) {
        return registries.<E>lookup(key).map(lookup -> lookup);
    }

    /** The registries these ops carry (stand-in accessor). */
    public HolderLookup.Provider registries() { return registries; }
}
