// Stand-in for Minecraft's DefaultedMappedRegistry: only the members this mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** Unknown ids, values and raw ids fall back to the entry registered under the default key. */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    private @Nullable T defaultValue() { return super.get(defaultKey); }

    @Override
    public @Nullable T get(@Nullable ResourceLocation id) {
        T value = super.get(id);
        return value != null ? value : defaultValue();
    }

    @Override
    public @Nullable T get(@Nullable ResourceKey<T> entryKey) {
        T value = super.get(entryKey);
        return value != null ? value : defaultValue();
    }

    @Override
    public Optional<T> getOptional(@Nullable ResourceLocation id) { return Optional.ofNullable(super.get(id)); }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id != null ? id : defaultKey;
    }

    @Override
    public int getId(@Nullable T value) {
        int id = super.getId(value);
        return id != IdMap.DEFAULT ? id : super.getId(defaultValue());
    }

    @Override
    public T byId(int id) {
        T value = super.byId(id);
        return value != null ? value : defaultValue();
    }
}
