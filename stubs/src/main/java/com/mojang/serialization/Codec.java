// Stand-in for Mojang's DataFixerUpper Codec: only the members this mod calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

/** Encodes and decodes values of A in any {@link DynamicOps} format. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {

    /** A codec for a primitive: how to write one with ops, and how to read one back. */
    private static <A> Codec<A> primitive(String name, PrimitiveWriter<A> writer, PrimitiveReader<A> reader) {
        return new Codec<>() {
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return reader.read(ops, input).map(a -> Pair.of(a, ops.empty()));
            }

            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return ops.mergeToPrimitive(prefix, writer.write(ops, input));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    interface PrimitiveWriter<A> {
        <T> T write(DynamicOps<T> ops, A value);
    }

    interface PrimitiveReader<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    Codec<Boolean> BOOL = primitive("Bool", new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, Boolean v) { return ops.createBoolean(v); }
    }, new PrimitiveReader<>() {
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T in) { return ops.getBooleanValue(in); }
    });
    Codec<Byte> BYTE = primitive("Byte", new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, Byte v) { return ops.createByte(v); }
    }, new PrimitiveReader<>() {
        public <T> DataResult<Byte> read(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::byteValue); }
    });
    Codec<Short> SHORT = primitive("Short", new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, Short v) { return ops.createShort(v); }
    }, new PrimitiveReader<>() {
        public <T> DataResult<Short> read(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::shortValue); }
    });
    Codec<Integer> INT = primitive("Int", new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, Integer v) { return ops.createInt(v); }
    }, new PrimitiveReader<>() {
        public <T> DataResult<Integer> read(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::intValue); }
    });
    Codec<Long> LONG = primitive("Long", new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, Long v) { return ops.createLong(v); }
    }, new PrimitiveReader<>() {
        public <T> DataResult<Long> read(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::longValue); }
    });
    Codec<Float> FLOAT = primitive("Float", new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, Float v) { return ops.createFloat(v); }
    }, new PrimitiveReader<>() {
        public <T> DataResult<Float> read(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::floatValue); }
    });
    Codec<Double> DOUBLE = primitive("Double", new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, Double v) { return ops.createDouble(v); }
    }, new PrimitiveReader<>() {
        public <T> DataResult<Double> read(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::doubleValue); }
    });
    Codec<String> STRING = primitive("String", new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, String v) { return ops.createString(v); }
    }, new PrimitiveReader<>() {
        public <T> DataResult<String> read(DynamicOps<T> ops, T in) { return ops.getStringValue(in); }
    });
    Codec<IntStream> INT_STREAM = primitive("IntStream", new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, IntStream v) { return ops.createIntList(v); }
    }, new PrimitiveReader<>() {
        public <T> DataResult<IntStream> read(DynamicOps<T> ops, T in) { return ops.getIntStream(in); }
    });
    Codec<LongStream> LONG_STREAM = primitive("LongStream", new PrimitiveWriter<>() {
        public <T> T write(DynamicOps<T> ops, LongStream v) { return ops.createLongList(v); }
    }, new PrimitiveReader<>() {
        public <T> DataResult<LongStream> read(DynamicOps<T> ops, T in) { return ops.getLongStream(in); }
    });

    // ---- derived codecs ----

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> ((DataResult<S>) to.apply(p.getFirst())).map(s -> Pair.of(s, p.getSecond())));
            }

            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return ((DataResult<A>) from.apply(input)).flatMap(a -> self.encode(a, ops, prefix));
            }

            @Override
            public String toString() {
                // Whether built by xmap, comapFlatMap, flatXmap or validate, this shows
                // "[mapped]"; DataFixerUpper names each kind, as in "[xmapped]".
                return self + "[mapped]";
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this, false);
    }

    default MapCodec<A> optionalFieldOf(String name, A fallback) {
        return MapCodec.optionalField(name, this, false)
                .xmap(o -> o.orElse(fallback), a -> Objects.equals(a, fallback) ? Optional.empty() : Optional.of(a));
    }

    // ---- static builders ----

    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            private Codec<A> codec;

            private Codec<A> get() {
                if (codec == null) codec = supplier.get();
                return codec;
            }

            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return get().decode(ops, input);
            }

            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return get().encode(input, ops, prefix);
            }
        };
    }
}
