// Stand-in for Minecraft's EndTag: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;

/** The end marker, and NbtOps' empty value. */
public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    public byte getId() {
        return TAG_END;
    }

    public EndTag copy() {
        return this;
    }

    public String getAsString() {
        return "END";
    }

    public int sizeInBytes() {
        return 8;
    }

    public void write(DataOutput output) {
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
