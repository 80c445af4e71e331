// Stand-in for Minecraft's FriendlyByteBuf: only the members this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.WrappedByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.io.IOException;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** A netty buffer (every ByteBuf call goes to the wrapped one) with the game's value writers. */
public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int DEFAULT_NBT_QUOTA = 2097152;
    public static final short MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    // ---- static forms over any ByteBuf ----

    public static void writeUUID(ByteBuf buf, UUID id) {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
    }

    public static UUID readUUID(ByteBuf buf) {
        return new UUID(buf.readLong(), buf.readLong());
    }

    public static void writeNbt(ByteBuf buf, @Nullable Tag tag) {
        try {
            NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new EncoderException("Failed to write NBT", e);
        }
    }

    @Nullable
    public static Tag readNbt(ByteBuf buf, NbtAccounter accounter) {
        try {
            Tag tag = NbtIo.readAnyTag(new ByteBufInputStream(buf), accounter);
            return tag.getId() == Tag.TAG_END ? null : tag;
        } catch (IOException | RuntimeException e) {
            throw e instanceof DecoderException d ? d : new DecoderException("Failed to read NBT", e);
        }
    }

    @Nullable
    public static CompoundTag readNbt(ByteBuf buf) {
        Tag tag = readNbt(buf, NbtAccounter.create(DEFAULT_NBT_QUOTA));
        if (tag != null && !(tag instanceof CompoundTag)) throw new DecoderException("Not a compound tag: " + tag);
        return (CompoundTag) tag;
    }

    // ---- numbers ----

    public int readVarInt() {
        return VarInt.read(buf);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(buf, value);
        return this;
    }

    public long readVarLong() {
        return VarLong.read(buf);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        VarLong.write(buf, value);
        return this;
    }

    // ---- strings and ids ----

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        return Utf8String.read(buf, maxLength);
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        Utf8String.write(buf, text, maxLength);
        return this;
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH));
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public UUID readUUID() {
        return readUUID(buf);
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeUUID(buf, id);
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(buf.readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        buf.writeLong(pos.asLong());
        return this;
    }

    // ---- enums ----

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        T[] values = type.getEnumConstants();
        int index = readVarInt();
        // An out-of-range index throws DecoderException in this stub; Minecraft indexes the
        // constants array without a check, so there it fails with ArrayIndexOutOfBoundsException
        // instead.
        if (index < 0 || index >= values.length) throw new DecoderException("Invalid " + type.getSimpleName() + " index " + index);
        return values[index];
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    /** The set as a fixed bit set, one bit per constant of the enum. */
    public <E extends Enum<E>> FriendlyByteBuf writeEnumSet(EnumSet<E> set, Class<E> type) {
        E[] values = type.getEnumConstants();
        BitSet bits = new BitSet(values.length);
        for (E value : set) bits.set(value.ordinal());
        writeFixedBitSet(bits, values.length);
        return this;
    }

    public <E extends Enum<E>> EnumSet<E> readEnumSet(Class<E> type) {
        E[] values = type.getEnumConstants();
        BitSet bits = readFixedBitSet(values.length);
        EnumSet<E> set = EnumSet.noneOf(type);
        for (int i = 0; i < values.length; i++) {
            if (bits.get(i)) set.add(values[i]);
        }
        return set;
    }

    public void writeFixedBitSet(BitSet bits, int size) {
        if (bits.length() > size) throw new EncoderException("BitSet is larger than expected size (" + bits.length() + ">" + size + ")");
        byte[] bytes = bits.toByteArray();
        buf.writeBytes(java.util.Arrays.copyOf(bytes, -Math.floorDiv(-size, 8)));
    }

    public BitSet readFixedBitSet(int size) {
        byte[] bytes = new byte[-Math.floorDiv(-size, 8)];
        buf.readBytes(bytes);
        return BitSet.valueOf(bytes);
    }

    // ---- NBT ----

    @Nullable
    public CompoundTag readNbt() {
        return readNbt(buf);
    }

    public FriendlyByteBuf writeNbt(@Nullable Tag tag) {
        writeNbt(buf, tag);
        return this;
    }

    // ---- byte arrays, collections, optionals ----
}
