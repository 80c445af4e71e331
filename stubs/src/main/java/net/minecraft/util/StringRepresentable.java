// Stand-in for Minecraft's StringRepresentable: only the members this mod calls.
package net.minecraft.util;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return new EnumCodec<>(values.get(), Function.identity());
    }

    /** A codec writing an enum constant as its serialized name. */
    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final Map<String, E> byName = new HashMap<>();
        private final Codec<E> codec;

        public EnumCodec(E[] values, Function<String, String> keyMapper) {
            for (E e : values) byName.put(keyMapper.apply(e.getSerializedName()), e);
            // Always reads and writes the serialized name, unlike Minecraft's enum codec, which
            // uses the ordinal instead when the ops are compressed.
            this.codec = Codec.STRING.comapFlatMap(
                    name -> {
                        E e = byName.get(name);
                        return e != null ? DataResult.success(e) : DataResult.error(() -> "Unknown enum name: " + name);
                    },
                    e -> keyMapper.apply(e.getSerializedName()));
        }

        @Override
        public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
            return codec.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
            return codec.encode(input, ops, prefix);
        }
    }
}
