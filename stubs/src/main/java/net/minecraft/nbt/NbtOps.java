// Stand-in for Minecraft's NbtOps: only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** NBT as a codec format. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    /** Key under which a list of mixed types wraps its non-compound elements. */
    private static final String WRAPPER = "";

    protected NbtOps() {
    }

    public Tag empty() {
        return EndTag.INSTANCE;
    }

    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    /** A list tag of the elements; with mixed types every non-compound element is wrapped in a compound. */
    public Tag createList(Stream<Tag> input) {
        // Minecraft's NbtOps turns a list whose elements are all bytes, all ints or all longs into
        // a byte, int or long array tag, but this stub always builds a list tag, so such input
        // comes back as a list of single number tags.
        return listOf(input.toList());
    }

    private static ListTag listOf(List<Tag> items) {
        ListTag list = new ListTag();
        boolean mixed = items.stream().map(Tag::getId).distinct().count() > 1;
        for (Tag tag : items) {
            if (mixed && !(tag instanceof CompoundTag c && !isWrapper(c))) {
                CompoundTag wrapped = new CompoundTag();
                wrapped.put(WRAPPER, tag);
                list.add(wrapped);
            } else {
                list.add(tag);
            }
        }
        return list;
    }

    private static boolean isWrapper(CompoundTag tag) {
        return tag.size() == 1 && tag.contains(WRAPPER);
    }

    private static Tag unwrap(Tag tag) {
        return tag instanceof CompoundTag c && isWrapper(c) ? c.get(WRAPPER) : tag;
    }

    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            return DataResult.success(list.getElementType() == Tag.TAG_COMPOUND ? list.stream().map(NbtOps::unwrap) : list.stream());
        }
        if (input instanceof ByteArrayTag a) {
            List<Tag> out = new ArrayList<>();
            for (byte b : a.getAsByteArray()) out.add(ByteTag.valueOf(b));
            return DataResult.success(out.stream());
        }
        if (input instanceof IntArrayTag a) return DataResult.success(Arrays.stream(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag a) return DataResult.success(Arrays.stream(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        if (input instanceof IntArrayTag a) return DataResult.success(Arrays.stream(a.getAsIntArray()));
        return DynamicOps.super.getIntStream(input);
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        if (input instanceof LongArrayTag a) return DataResult.success(Arrays.stream(a.getAsLongArray()));
        return DynamicOps.super.getLongStream(input);
    }

    /**
     * No byte-buffer override exists here, so byte lists go through the default DynamicOps path
     * and become a list of byte tags, where Minecraft's NbtOps builds a byte array tag.
     */
    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public Tag createLongList(LongStream input) {
        return new LongArrayTag(input.toArray());
    }

    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag out = new CompoundTag();
        map.forEach(p -> out.put(p.getFirst().getAsString(), p.getSecond()));
        return out;
    }

    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(compound.getAllKeys().stream().map(k -> Pair.of(createString(k), compound.get(k))));
    }

    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        List<Tag> items = new ArrayList<>();
        if (list != EndTag.INSTANCE) {
            DataResult<Stream<Tag>> existing = getStream(list);
            if (existing.isError()) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
            existing.getOrThrow().forEach(items::add);
        }
        items.add(value);
        // Merging a value into a byte, int or long array gives a list tag here, while Minecraft
        // keeps the array type as long as the added values match it.
        return DataResult.success(listOf(items));
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, List<Tag> values) {
        List<Tag> items = new ArrayList<>();
        if (list != EndTag.INSTANCE) {
            DataResult<Stream<Tag>> existing = getStream(list);
            if (existing.isError()) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
            existing.getOrThrow().forEach(items::add);
        }
        items.addAll(values);
        return DataResult.success(listOf(items));
    }

    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE)
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        if (!(key instanceof StringTag)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        out.put(key.getAsString(), value);
        return DataResult.success(out);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, java.util.Map<Tag, Tag> values) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE)
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        List<Tag> badKeys = new ArrayList<>();
        values.forEach((key, value) -> {
            if (key instanceof StringTag) out.put(key.getAsString(), value);
            else badKeys.add(key);
        });
        return badKeys.isEmpty() ? DataResult.success(out) : DataResult.error(() -> "some keys are not strings: " + badKeys, out);
    }

    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag c) {
            CompoundTag out = c.copy();
            out.remove(key);
            return out;
        }
        return input;
    }

    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) return (U) input;
        return switch (input.getId()) {
            case Tag.TAG_END -> outOps.empty();
            case Tag.TAG_BYTE -> outOps.createByte(((NumericTag) input).getAsByte());
            case Tag.TAG_SHORT -> outOps.createShort(((NumericTag) input).getAsShort());
            case Tag.TAG_INT -> outOps.createInt(((NumericTag) input).getAsInt());
            case Tag.TAG_LONG -> outOps.createLong(((NumericTag) input).getAsLong());
            case Tag.TAG_FLOAT -> outOps.createFloat(((NumericTag) input).getAsFloat());
            case Tag.TAG_DOUBLE -> outOps.createDouble(((NumericTag) input).getAsDouble());
            case Tag.TAG_STRING -> outOps.createString(input.getAsString());
            case Tag.TAG_INT_ARRAY -> outOps.createIntList(Arrays.stream(((IntArrayTag) input).getAsIntArray()));
            case Tag.TAG_LONG_ARRAY -> outOps.createLongList(Arrays.stream(((LongArrayTag) input).getAsLongArray()));
            case Tag.TAG_BYTE_ARRAY, Tag.TAG_LIST -> convertList(outOps, input);
            case Tag.TAG_COMPOUND -> convertMap(outOps, input);
            default -> throw new IllegalStateException("Unknown tag type: " + input);
        };
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
