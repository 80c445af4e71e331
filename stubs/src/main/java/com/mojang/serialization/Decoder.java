// Stand-in for Mojang's DataFixerUpper Decoder: only the members this mod calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

/** Reads values of A from any format. */
public interface Decoder<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }
}
