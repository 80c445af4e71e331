package com.fenralia.util;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class Enums {

	private Enums() {
	}

	/** Stream codec for an enum by ordinal, clamping out of range indexes into the valid range. */
	public static <E extends Enum<E>> StreamCodec<ByteBuf, E> codec(E[] values) {
		// An empty array throws here, since the clamp's upper bound becomes -1 and indexing fails;
		// e.g. 7 on a 3-value enum decodes as the last value.
		return ByteBufCodecs.idMapper(index -> values[Math.clamp(index, 0, values.length - 1)], Enum::ordinal);
	}
}
