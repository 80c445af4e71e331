// Stand-in for Minecraft's ShortTag: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A tag holding one short. */
public final class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) {
        this.data = data;
    }

    /**
     * Always makes a new tag, unlike Minecraft, which caches values from -128 to 1024.
     */
    public static ShortTag valueOf(short data) {
        return new ShortTag(data);
    }

    public byte getId() {
        return TAG_SHORT;
    }

    public ShortTag copy() {
        return this;
    }

    public String getAsString() {
        return data + "s";
    }

    public int sizeInBytes() {
        return 10;
    }

    public void write(DataOutput output) throws IOException {
        output.writeShort(data);
    }

    public Number getAsNumber() {
        return data;
    }
}
