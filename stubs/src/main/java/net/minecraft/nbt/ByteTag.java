// Stand-in for Minecraft's ByteTag: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A tag holding one byte. */
public final class ByteTag extends NumericTag {
    private final byte data;

    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(boolean value) {
        return value ? ONE : ZERO;
    }

    private ByteTag(byte data) {
        this.data = data;
    }

    /**
     * Each call builds a new tag in this stub, unlike Minecraft, which returns a cached instance
     * per byte value.
     */
    public static ByteTag valueOf(byte data) {
        return new ByteTag(data);
    }

    public byte getId() {
        return TAG_BYTE;
    }

    public ByteTag copy() {
        return this;
    }

    public String getAsString() {
        return data + "b";
    }

    public int sizeInBytes() {
        return 9;
    }

    public void write(DataOutput output) throws IOException {
        output.writeByte(data);
    }

    public Number getAsNumber() {
        return data;
    }
}
