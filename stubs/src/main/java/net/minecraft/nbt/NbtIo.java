// Stand-in for Minecraft's NbtIo: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Binary NBT: a type id, then the tag's payload. */
public final class NbtIo {
    private NbtIo() {
    }

    /** Writes a nameless tag: its id, then its payload (nothing more for the end tag). */
    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(output);
    }

    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte id = input.readByte();
        // Minecraft turns an IOException raised while reading the payload into an unchecked
        // crash-report exception, but this stub lets it reach the caller as an IOException.
        return id == Tag.TAG_END ? EndTag.INSTANCE : readPayload(id, input, accounter);
    }

    static Tag readPayload(byte id, DataInput in, NbtAccounter acc) throws IOException {
        switch (id) {
            case Tag.TAG_END -> {
                acc.accountBytes(8);
                return EndTag.INSTANCE;
            }
            case Tag.TAG_BYTE -> {
                acc.accountBytes(9);
                return ByteTag.valueOf(in.readByte());
            }
            case Tag.TAG_SHORT -> {
                acc.accountBytes(10);
                return ShortTag.valueOf(in.readShort());
            }
            case Tag.TAG_INT -> {
                acc.accountBytes(12);
                return IntTag.valueOf(in.readInt());
            }
            case Tag.TAG_LONG -> {
                acc.accountBytes(16);
                return LongTag.valueOf(in.readLong());
            }
            case Tag.TAG_FLOAT -> {
                acc.accountBytes(12);
                return FloatTag.valueOf(in.readFloat());
            }
            case Tag.TAG_DOUBLE -> {
                acc.accountBytes(16);
                return DoubleTag.valueOf(in.readDouble());
            }
            case Tag.TAG_BYTE_ARRAY -> {
                int n = in.readInt();
                acc.accountBytes(24 + (long) n);
                byte[] data = new byte[n];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING -> {
                String s = in.readUTF();
                acc.accountBytes(36 + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_INT_ARRAY -> {
                int n = in.readInt();
                acc.accountBytes(24 + 4L * n);
                int[] data = new int[n];
                for (int i = 0; i < n; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY -> {
                int n = in.readInt();
                acc.accountBytes(24 + 8L * n);
                long[] data = new long[n];
                for (int i = 0; i < n; i++) data[i] = in.readLong();
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST -> {
                acc.pushDepth();
                byte type = in.readByte();
                int n = in.readInt();
                if (type == Tag.TAG_END && n > 0) throw new NbtException("Missing type on ListTag");
                acc.accountBytes(37 + 4L * n);
                List<Tag> list = new ArrayList<>(Math.min(n, 512));
                for (int i = 0; i < n; i++) list.add(readPayload(type, in, acc));
                acc.popDepth();
                return new ListTag(list, n == 0 ? Tag.TAG_END : type);
            }
            case Tag.TAG_COMPOUND -> {
                acc.pushDepth();
                acc.accountBytes(48);
                Map<String, Tag> map = new HashMap<>();
                byte type;
                while ((type = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    // Minecraft adds the 36 bytes only when the key is new to the compound, so
                    // each repeated key is charged 36 bytes more here than there.
                    acc.accountBytes(28 + 2L * key.length() + 36);
                    map.put(key, readPayload(type, in, acc));
                }
                acc.popDepth();
                return new CompoundTag(map);
            }
            default -> throw new IOException("Invalid tag id: " + id);
        }
    }
}
