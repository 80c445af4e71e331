// Stand-in for Mojang's DataFixerUpper RecordBuilder: only the members this mod calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/** Collects the fields of a record being encoded, then merges them into a map value. */
public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> add(DataResult<T> key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    RecordBuilder<T> mapError(UnaryOperator<String> onError);

    DataResult<T> build(T prefix);

    default DataResult<T> build(DataResult<T> prefix) {
        return prefix.flatMap(this::build);
    }

    default RecordBuilder<T> add(String key, T value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    default <E> RecordBuilder<T> add(String key, E input, Encoder<E> encoder) {
        return add(key, encoder.encodeStart(ops(), input));
    }

    /** A builder keeping the fields in a map and merging them with ops.mergeToMap. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final Map<T, T> fields = new LinkedHashMap<>();
        private DataResult<Map<T, T>> state = DataResult.success(fields);

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        public DynamicOps<T> ops() {
            return ops;
        }

        public RecordBuilder<T> add(T key, T value) {
            fields.put(key, value);
            return this;
        }

        public RecordBuilder<T> add(T key, DataResult<T> value) {
            value.resultOrPartial().ifPresent(v -> fields.put(key, v));
            return withErrorsFrom(value);
        }

        public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
            key.result().ifPresent(k -> value.resultOrPartial().ifPresent(v -> fields.put(k, v)));
            withErrorsFrom(key);
            return withErrorsFrom(value);
        }

        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            if (result instanceof DataResult.Error<?> error) {
                DataResult<Map<T, T>> before = state;
                state = before instanceof DataResult.Error<Map<T, T>> e
                        ? DataResult.error(() -> e.message() + "; " + error.message(), fields)
                        : DataResult.error(error::message, fields);
            }
            return this;
        }

        public RecordBuilder<T> mapError(UnaryOperator<String> onError) {
            state = state.mapError(onError);
            return this;
        }

        public DataResult<T> build(T prefix) {
            DataResult<T> merged = ops.mergeToMap(prefix, fields);
            if (state instanceof DataResult.Error<Map<T, T>> e) {
                return merged.result().<DataResult<T>>map(v -> DataResult.error(e::message, v))
                        .orElseGet(() -> DataResult.error(e::message));
            }
            return merged;
        }
    }
}
