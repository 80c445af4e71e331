// Stand-in for Mojang's DataFixerUpper Encoder: only the members this mod calls.
package com.mojang.serialization;

/** Writes values of A into any format. */
public interface Encoder<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }
}
