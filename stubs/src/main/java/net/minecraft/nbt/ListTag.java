// Stand-in for Minecraft's ListTag: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A list of tags that all have one type. */
public final class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    /** Whether a tag of this type may join the list; fixes the element type on the first one. */
    private boolean accepts(Tag tag) {
        if (tag.getId() == TAG_END) return false;
        // An empty list takes any element type in this stub, unlike Minecraft, which only adopts a
        // new type while the stored type is TAG_END.
        if (type == TAG_END || list.isEmpty()) {
            type = tag.getId();
            return true;
        }
        return type == tag.getId();
    }

    public boolean addTag(int index, Tag tag) {
        if (!accepts(tag)) return false;
        list.add(index, tag);
        return true;
    }

    public boolean setTag(int index, Tag tag) {
        if (!accepts(tag)) return false;
        list.set(index, tag);
        return true;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!addTag(index, tag))
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
    }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        if (!setTag(index, tag))
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        return old;
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    @Override
    public void clear() {
        list.clear();
        type = TAG_END;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    public byte getElementType() {
        return type;
    }

    private Tag at(int index) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public CompoundTag getCompound(int index) {
        return at(index) instanceof CompoundTag t ? t : new CompoundTag();
    }

    public int getInt(int index) {
        return at(index) instanceof IntTag t ? t.getAsInt() : 0;
    }

    public String getString(int index) {
        Tag tag = at(index);
        if (tag == null) return "";
        return tag.getId() == TAG_STRING ? tag.getAsString() : tag.toString();
    }

    public byte getId() {
        return TAG_LIST;
    }

    public ListTag copy() {
        List<Tag> copied = new ArrayList<>(list.size());
        for (Tag tag : list) copied.add(tag.copy());
        return new ListTag(copied, type);
    }

    public String getAsString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) out.append(',');
            out.append(list.get(i));
        }
        return out.append(']').toString();
    }

    public int sizeInBytes() {
        int size = 37 + 4 * list.size();
        for (Tag tag : list) size += tag.sizeInBytes();
        return size;
    }

    public void write(DataOutput output) throws IOException {
        byte written = list.isEmpty() ? TAG_END : type;
        output.writeByte(written);
        output.writeInt(list.size());
        for (Tag tag : list) tag.write(output);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ListTag t && t.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
