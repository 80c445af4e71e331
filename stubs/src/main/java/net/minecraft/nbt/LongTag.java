// Stand-in for Minecraft's LongTag: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A tag holding one long. */
public final class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    /**
     * Always makes a new tag, unlike Minecraft, which caches values from -128 to 1024.
     */
    public static LongTag valueOf(long data) {
        return new LongTag(data);
    }

    public byte getId() {
        return TAG_LONG;
    }

    public LongTag copy() {
        return this;
    }

    public String getAsString() {
        return data + "L";
    }

    public int sizeInBytes() {
        return 16;
    }

    public void write(DataOutput output) throws IOException {
        output.writeLong(data);
    }

    public Number getAsNumber() {
        return data;
    }
}
