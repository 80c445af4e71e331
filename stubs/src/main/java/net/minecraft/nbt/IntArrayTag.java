// Stand-in for Minecraft's IntArrayTag: only the members this mod calls.
package net.minecraft.nbt;

import java.util.List;

/** A tag holding an array of ints. */
public final class IntArrayTag extends ArrayTag {
    public IntArrayTag(int[] data) {
        super(data, 'I', "", 4);
    }

    public IntArrayTag(List<Integer> data) {
        this(data.stream().mapToInt(Integer::intValue).toArray());
    }

    public int[] getAsIntArray() {
        return (int[]) data;
    }

    public int size() {
        return getAsIntArray().length;
    }

    public byte getId() {
        return TAG_INT_ARRAY;
    }

    public IntArrayTag copy() {
        return new IntArrayTag(getAsIntArray().clone());
    }
}
