// Stand-in for Mojang's DataFixerUpper RecordBuilder: only the members this mod calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the fields of a record being encoded, then merges them into a map value. */
public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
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

        public RecordBuilder<T> add(T key, DataResult<T> value) {
            value.resultOrPartial().ifPresent(v -> fields.put(key, v));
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
