// Stand-in for Minecraft's FloatTag: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A tag holding one float. */
public final class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    public byte getId() {
        return TAG_FLOAT;
    }

    public FloatTag copy() {
        return this;
    }

    public String getAsString() {
        return data + "f";
    }

    public int sizeInBytes() {
        return 12;
    }

    public void write(DataOutput output) throws IOException {
        output.writeFloat(data);
    }

    public Number getAsNumber() {
        return data;
    }
}
