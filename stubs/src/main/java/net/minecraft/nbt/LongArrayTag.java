// Stand-in for Minecraft's LongArrayTag: only the members this mod calls.
package net.minecraft.nbt;

import java.util.List;

/** A tag holding an array of longs. */
public final class LongArrayTag extends ArrayTag {
    public LongArrayTag(long[] data) {
        super(data, 'L', "L", 8);
    }

    public LongArrayTag(List<Long> data) {
        this(data.stream().mapToLong(Long::longValue).toArray());
    }

    public long[] getAsLongArray() {
        return (long[]) data;
    }

    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    public LongArrayTag copy() {
        return new LongArrayTag(getAsLongArray().clone());
    }
}
