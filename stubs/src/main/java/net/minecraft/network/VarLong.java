// Stand-in for Minecraft's VarLong: only the members this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Longs in 7-bit groups, low group first, with the high bit marking that more follow. */
public final class VarLong {
    public static final int MAX_VARLONG_SIZE = 10;

    private VarLong() {
    }

    public static long read(ByteBuf buf) {
        long value = 0L;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 7 * MAX_VARLONG_SIZE) throw new RuntimeException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0L) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
        return buf;
    }
}
