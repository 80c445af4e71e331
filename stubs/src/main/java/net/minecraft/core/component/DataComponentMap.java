// Stand-in for Minecraft's DataComponentMap: only the members this mod calls.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** Component values by type. */
public interface DataComponentMap extends Iterable<TypedDataComponent<?>> {
    DataComponentMap EMPTY = new Simple(Map.of());

    /** Saved as a map from component id to the value in that component's own codec; transient components are left out. */
    Codec<DataComponentMap> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(DataComponentMap input, DynamicOps<T> ops, T prefix) {
            Map<T, T> entries = new LinkedHashMap<>();
            for (TypedDataComponent<?> component : input) {
                if (component.type().isTransient()) continue;
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(component.type());
                if (id == null) return DataResult.error(() -> "Unregistered component type " + component.type());
                DataResult<T> value = encodeValue(component, ops);
                if (value.error().isPresent()) return DataResult.error(() -> "Component " + id + ": " + value.error().get().message());
                entries.put(ops.createString(id.toString()), value.result().orElseThrow());
            }
            T map = ops.createMap(entries.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
            return Objects.equals(prefix, ops.empty()) ? DataResult.success(map) : ops.mergeToMap(prefix, entries);
        }

        private <T, V> DataResult<T> encodeValue(TypedDataComponent<V> component, DynamicOps<T> ops) {
            return component.type().codecOrThrow().encodeStart(ops, component.value());
        }

        @Override
        public <T> DataResult<Pair<DataComponentMap, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Builder builder = builder();
                for (Pair<T, T> entry : (Iterable<Pair<T, T>>) entries::iterator) {
                    DataResult<String> name = ops.getStringValue(entry.getFirst());
                    if (name.result().isEmpty()) return DataResult.error(() -> "Component key is not a string: " + entry.getFirst());
                    ResourceLocation id = ResourceLocation.tryParse(name.result().get());
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                    if (type == null || type.isTransient()) return DataResult.error(() -> "Unknown or transient component " + name.result().get());
                    DataResult<?> value = decodeValue(builder, type, ops, entry.getSecond());
                    if (value.error().isPresent()) return DataResult.error(() -> "Component " + id + ": " + value.error().get().message());
                }
                return DataResult.success(Pair.of(builder.build(), ops.empty()));
            });
        }

        private <T, V> DataResult<V> decodeValue(Builder builder, DataComponentType<V> type, DynamicOps<T> ops, T value) {
            DataResult<V> result = type.codecOrThrow().parse(ops, value);
            result.result().ifPresent(v -> builder.set(type, v));
            return result;
        }
    };

    static Builder builder() { return new Builder(); }

    <T> @Nullable T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) { return get(type) != null; }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    @Override
    default Iterator<TypedDataComponent<?>> iterator() {
        List<TypedDataComponent<?>> out = new ArrayList<>();
        for (DataComponentType<?> type : keySet()) out.add(TypedDataComponent.createUnchecked(type, get(type)));
        return out.iterator();
    }

    default Stream<TypedDataComponent<?>> stream() { return StreamSupport.stream(spliterator(), false); }

    default int size() { return keySet().size(); }

    default boolean isEmpty() { return size() == 0; }

    class Builder {
        private final Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, @Nullable T value) {
            setUnchecked(type, value);
            return this;
        }

        void setUnchecked(DataComponentType<?> type, @Nullable Object value) {
            if (value != null) map.put(type, value);
            else map.remove(type);
        }

        public DataComponentMap build() { return map.isEmpty() ? EMPTY : new Simple(new LinkedHashMap<>(map)); }
    }

    /** An unchanging map of components. */
    record Simple(Map<DataComponentType<?>, Object> map) implements DataComponentMap {
        @Override
        @SuppressWarnings("unchecked")
        public <T> @Nullable T get(DataComponentType<? extends T> type) { return (T) map.get(type); }

        @Override
        public Set<DataComponentType<?>> keySet() { return Collections.unmodifiableSet(map.keySet()); }

        @Override
        public String toString() { return map.toString(); }
    }
}
