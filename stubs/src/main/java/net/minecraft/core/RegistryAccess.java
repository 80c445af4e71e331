// Stand-in for Minecraft's RegistryAccess: only the members this mod calls.
package net.minecraft.core;

import java.util.List;

/** Registries by key; a level answers registryAccess() with one over the built-in registries. */
public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = fromRegistries(List.of());

    /** The registries listed in a registry of registries (BuiltInRegistries.REGISTRY). */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        // The root argument is ignored here, unlike Minecraft, which looks each registry up in it.
        return new Frozen() {
        };
    }

    private static Frozen fromRegistries(List<Registry<?>> list) {
        return new Frozen() {
        };
    }

    interface Frozen extends RegistryAccess {
    }
}
