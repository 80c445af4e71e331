// Stand-in for NeoForge's DeferredHolder: only the members this mod calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

/** A registry entry known by key before it is registered; get() reads it from its registry. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private @Nullable Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    /** The registered value; throws while it is not registered. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        Holder<R> bound = bind(true);
        return (T) bound.value();
    }

    @Override
    public R value() {
        return get();
    }

    @Override
    public boolean isBound() {
        Holder<R> bound = bind(false);
        return bound != null && bound.isBound();
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private Holder<R> bind(boolean throwOnMissing) {
        if (holder == null) {
            Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
            if (registry == null) {
                // NeoForge's own registries are listed when NeoForgeRegistries is first loaded.
                NeoForgeRegistries.ATTACHMENT_TYPES.key();
                registry = (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
            }
            if (registry != null) holder = registry.getHolder(key).orElse(null);
            if (holder == null && throwOnMissing) {
                throw new NullPointerException("Trying to access unbound value: " + key);
            }
        }
        return holder;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean is(TagKey<R> tag) {
        Holder<R> bound = bind(false);
        return bound != null && bound.is(tag);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        Holder<R> bound = bind(false);
        return bound == null ? Stream.empty() : bound.tags();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof Holder<?> other && other.unwrapKey().map(key::equals).orElse(false);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
