// Stand-in for Minecraft's ByteBufCodecs: only the members this mod calls.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

/** The basic stream codecs and the codec builders (lists, optionals, maps, ids). */
public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> UNSIGNED_SHORT = StreamCodec.of(ByteBuf::writeShort, ByteBuf::readUnsignedShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    /**
     * Here BYTE_ARRAY accepts any length up to Integer.MAX_VALUE and allocates the array before
     * reading. Minecraft's BYTE_ARRAY caps the length at the buffer's readable bytes and throws a
     * DecoderException when a longer length arrives.
     */
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = byteArray(Integer.MAX_VALUE);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
    StreamCodec<ByteBuf, Tag> TAG = tagCodec(() -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA));
    StreamCodec<ByteBuf, Tag> TRUSTED_TAG = tagCodec(NbtAccounter::unlimitedHeap);
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = compoundTagCodec(() -> NbtAccounter.create(FriendlyByteBuf.DEFAULT_NBT_QUOTA));
    StreamCodec<ByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = compoundTagCodec(NbtAccounter::unlimitedHeap);
    StreamCodec<ByteBuf, Optional<CompoundTag>> OPTIONAL_COMPOUND_TAG = new StreamCodec<>() {
        public Optional<CompoundTag> decode(ByteBuf buf) {
            return Optional.ofNullable(FriendlyByteBuf.readNbt(buf));
        }

        public void encode(ByteBuf buf, Optional<CompoundTag> value) {
            FriendlyByteBuf.writeNbt(buf, value.orElse(null));
        }
    };

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return new StreamCodec<>() {
            public byte[] decode(ByteBuf buf) {
                int size = VarInt.read(buf);
                if (size > maxSize) throw new DecoderException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
                byte[] bytes = new byte[size];
                buf.readBytes(bytes);
                return bytes;
            }

            public void encode(ByteBuf buf, byte[] bytes) {
                if (bytes.length > maxSize) throw new EncoderException("ByteArray with size " + bytes.length + " is bigger than allowed " + maxSize);
                VarInt.write(buf, bytes.length);
                buf.writeBytes(bytes);
            }
        };
    }

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            public String decode(ByteBuf buf) {
                return Utf8String.read(buf, maxLength);
            }

            public void encode(ByteBuf buf, String value) {
                Utf8String.write(buf, value, maxLength);
            }
        };
    }

    static StreamCodec<ByteBuf, Tag> tagCodec(Supplier<NbtAccounter> accounter) {
        return new StreamCodec<>() {
            public Tag decode(ByteBuf buf) {
                Tag tag = FriendlyByteBuf.readNbt(buf, accounter.get());
                if (tag == null) throw new DecoderException("Expected non-null compound tag");
                return tag;
            }

            public void encode(ByteBuf buf, Tag tag) {
                if (tag.getId() == Tag.TAG_END) throw new EncoderException("Expected non-null compound tag");
                FriendlyByteBuf.writeNbt(buf, tag);
            }
        };
    }

    static StreamCodec<ByteBuf, CompoundTag> compoundTagCodec(Supplier<NbtAccounter> accounter) {
        return tagCodec(accounter).map(tag -> {
            if (tag instanceof CompoundTag compound) return compound;
            throw new DecoderException("Not a compound tag: " + tag);
        }, compound -> compound);
    }

    /** A codec carried as NBT, with the buffer's registries at hand. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        StreamCodec<ByteBuf, Tag> tags = TAG;
        return new StreamCodec<>() {
            public T decode(RegistryFriendlyByteBuf buf) {
                Tag tag = tags.decode(buf);
                DynamicOps<Tag> ops = buf.registryAccess().createSerializationContext(NbtOps.INSTANCE);
                return codec.parse(ops, tag).getOrThrow(e -> new DecoderException("Failed to decode: " + e + " " + tag));
            }

            public void encode(RegistryFriendlyByteBuf buf, T value) {
                DynamicOps<Tag> ops = buf.registryAccess().createSerializationContext(NbtOps.INSTANCE);
                tags.encode(buf, codec.encodeStart(ops, value).getOrThrow(e -> new EncoderException("Failed to encode: " + e + " " + value)));
            }
        };
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return new StreamCodec<>() {
            public Optional<V> decode(B buf) {
                return buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty();
            }

            public void encode(B buf, Optional<V> value) {
                buf.writeBoolean(value.isPresent());
                value.ifPresent(v -> codec.encode(buf, v));
            }
        };
    }

    static int readCount(ByteBuf buf, int maxSize) {
        int count = VarInt.read(buf);
        if (count > maxSize) throw new DecoderException(count + " elements exceeded max size of: " + maxSize);
        if (count < 0) throw new DecoderException("Negative element count: " + count);
        return count;
    }

    static void writeCount(ByteBuf buf, int count, int maxSize) {
        if (count > maxSize) throw new EncoderException(count + " elements exceeded max size of: " + maxSize);
        VarInt.write(buf, count);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec, int maxSize) {
        return new StreamCodec<>() {
            public C decode(B buf) {
                int count = readCount(buf, maxSize);
                C out = factory.apply(Math.min(count, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < count; i++) out.add(codec.decode(buf));
                return out;
            }

            public void encode(B buf, C items) {
                writeCount(buf, items.size(), maxSize);
                for (V item : items) codec.encode(buf, item);
            }
        };
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec, int maxSize) {
        return new StreamCodec<>() {
            public M decode(B buf) {
                int count = readCount(buf, maxSize);
                M out = factory.apply(Math.min(count, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < count; i++) {
                    K key = keyCodec.decode(buf);
                    out.put(key, valueCodec.decode(buf));
                }
                return out;
            }

            public void encode(B buf, M map) {
                writeCount(buf, map.size(), maxSize);
                map.forEach((k, v) -> {
                    keyCodec.encode(buf, k);
                    valueCodec.encode(buf, v);
                });
            }
        };
    }

    /** A value written as the var-int id the function gives it. */
    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return new StreamCodec<>() {
            public T decode(ByteBuf buf) {
                return byId.apply(VarInt.read(buf));
            }

            public void encode(ByteBuf buf, T value) {
                VarInt.write(buf, toId.applyAsInt(value));
            }
        };
    }
}
