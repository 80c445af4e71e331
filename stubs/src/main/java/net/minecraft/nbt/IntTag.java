// Stand-in for Minecraft's IntTag: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A tag holding one int. */
public final class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    /**
     * Gives a new tag on every call; Minecraft reuses cached tags for small values.
     */
    public static IntTag valueOf(int data) {
        return new IntTag(data);
    }

    public byte getId() {
        return TAG_INT;
    }

    public IntTag copy() {
        return this;
    }

    public String getAsString() {
        return data + "";
    }

    public int sizeInBytes() {
        return 12;
    }

    public void write(DataOutput output) throws IOException {
        output.writeInt(data);
    }

    public Number getAsNumber() {
        return data;
    }
}
