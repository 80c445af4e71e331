// Stand-in for Minecraft's RegistryAccess: only the members this mod calls.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

/** Registries by key; a level answers registryAccess() with one over the built-in registries. */
public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = fromRegistries(List.of());

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    Stream<RegistryEntry<?>> registries();

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistries() { return registries().map(RegistryEntry::key); }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    default Frozen freeze() {
        RegistryAccess self = this;
        return new Frozen() {
            @Override
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) { return self.registry(key); }

            @Override
            public Stream<RegistryEntry<?>> registries() { return self.registries(); }
        };
    }

    /** The registries listed in a registry of registries (BuiltInRegistries.REGISTRY). */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        return new Frozen() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.ofNullable((Registry<E>) root.get(key.location()));
            }

            @Override
            public Stream<RegistryEntry<?>> registries() {
                return root.stream().map(RegistryAccess::entryOf);
            }
        };
    }

    private static Frozen fromRegistries(List<Registry<?>> list) {
        return new Frozen() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                return list.stream().filter(r -> r.key().equals(key)).findFirst().map(r -> (Registry<E>) r);
            }

            @Override
            public Stream<RegistryEntry<?>> registries() { return list.stream().map(RegistryAccess::entryOf); }
        };
    }

    private static <T> RegistryEntry<T> entryOf(Registry<T> registry) {
        return new RegistryEntry<>(registry.key(), registry);
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {}

    interface Frozen extends RegistryAccess {
        @Override
        default Frozen freeze() { return this; }
    }
}
