// Stand-in for Minecraft's DoubleTag: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A tag holding one double. */
public final class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) {
        this.data = data;
    }

    /**
     * Always a new tag in this stub, unlike Minecraft, which returns a shared zero tag for 0.0.
     */
    public static DoubleTag valueOf(double data) {
        return new DoubleTag(data);
    }

    public byte getId() {
        return TAG_DOUBLE;
    }

    public DoubleTag copy() {
        return this;
    }

    public String getAsString() {
        return data + "d";
    }

    public int sizeInBytes() {
        return 16;
    }

    public void write(DataOutput output) throws IOException {
        output.writeDouble(data);
    }

    public Number getAsNumber() {
        return data;
    }
}
