// Stand-in for Minecraft's ByteArrayTag: only the members this mod calls.
package net.minecraft.nbt;

import java.util.List;

/** A tag holding an array of bytes. */
public final class ByteArrayTag extends ArrayTag {
    public ByteArrayTag(byte[] data) {
        super(data, 'B', "B", 1);
    }

    public ByteArrayTag(List<Byte> data) {
        this(new byte[data.size()]);
        for (int i = 0; i < data.size(); i++) getAsByteArray()[i] = data.get(i);
    }

    public byte[] getAsByteArray() {
        return (byte[]) data;
    }

    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    public ByteArrayTag copy() {
        return new ByteArrayTag(getAsByteArray().clone());
    }
}
