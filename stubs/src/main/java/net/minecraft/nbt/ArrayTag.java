// Stand-in part: what Minecraft's byte, int and long array tags share; they differ only in their element type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

/** A tag holding an array of bytes, ints or longs: shown as [B;1B,2B], written as its length then its elements. */
abstract class ArrayTag implements Tag {
    /** The byte[], int[] or long[]. */
    protected final Object data;
    private final char letter;
    private final String suffix;
    /** Bytes of one element: 1, 4 or 8. */
    private final int width;

    ArrayTag(Object data, char letter, String suffix, int width) {
        this.data = data;
        this.letter = letter;
        this.suffix = suffix;
        this.width = width;
    }

    public String getAsString() {
        StringBuilder out = new StringBuilder("[").append(letter).append(';');
        for (int i = 0; i < Array.getLength(data); i++) {
            if (i > 0) out.append(',');
            out.append(Array.get(data, i)).append(suffix);
        }
        return out.append(']').toString();
    }

    public int sizeInBytes() {
        return 24 + width * Array.getLength(data);
    }

    public void write(DataOutput output) throws IOException {
        output.writeInt(Array.getLength(data));
        for (int i = 0; i < Array.getLength(data); i++) {
            long value = ((Number) Array.get(data, i)).longValue();
            switch (width) {
                case 1 -> output.writeByte((int) value);
                case 4 -> output.writeInt((int) value);
                default -> output.writeLong(value);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.deepEquals(((ArrayTag) o).data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[] {data});
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
